/*
 * Frame for resuming PhoneTransferClient.postWithChallenge, with two untyped values, a JsonObject,
 * text and a boolean flag; invokeSuspend stores the resumed value, marks label's sign bit and
 * re-enters postWithChallenge, passing false for its boolean.
 */
package app.transfer2;

import com.google.gson.JsonObject;

public final class ReadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object savedValue;
    public Object savedOther;
    public JsonObject json;
    public String savedText;
    public boolean flag;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public ReadContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.postWithChallenge(null, null, null, false, this);
    }
}
