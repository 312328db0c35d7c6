/*
 * Frame for resuming PhoneTransferClient.refreshAuthority, with client and JsonObject fields;
 * invokeSuspend stores the resumed value, ORs Integer.MIN_VALUE into label and re-enters
 * refreshAuthority with this frame as its sole argument.
 */
package app.transfer2;

import com.google.gson.JsonObject;

public final class MetadataContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneTransferClient client;
    public JsonObject json;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public MetadataContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.refreshAuthority(this);
    }
}
