/*
 * Frame for resuming PhoneTransferClient.requestReprint, with a client and two untyped saved
 * values; invokeSuspend records the resumed value in result, sets label's sign bit and calls
 * requestReprint with null and this frame.
 */
package app.transfer2;

public final class MigrateContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneTransferClient client;
    public Object savedValue;
    public Object savedOther;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public MigrateContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.requestReprint(null, this);
    }
}
