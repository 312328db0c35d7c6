/*
 * Frame for resuming PhoneTransferClient.clearSession, with client, text and Mutex fields;
 * invokeSuspend records the resumed value in result, sets label's sign bit and calls clearSession
 * with null and this frame.
 */
package app.transfer2;

public final class SaveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneTransferClient client;
    public String savedText;
    public kotlinx.coroutines.sync.Mutex mutex;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public SaveContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.clearSession(null, this);
    }
}
