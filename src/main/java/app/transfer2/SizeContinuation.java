/*
 * Frame for resuming PhoneTransferClient.postTransfer that holds only result, label and owner;
 * invokeSuspend saves the resumed value, sets label's top bit and re-enters postTransfer with two
 * nulls.
 */
package app.transfer2;

public final class SizeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public SizeContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.postTransfer(null, null, this);
    }
}
