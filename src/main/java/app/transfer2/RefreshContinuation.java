/*
 * Frame for resuming TransferV2Client.notifyReceiver, with a PhoneTransferClient field;
 * invokeSuspend saves the resumed value in result, sets label's top bit and calls notifyReceiver
 * with two nulls and this frame.
 */
package app.transfer2;

public final class RefreshContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneTransferClient client;
    public Object result;
    public int label;
    public final TransferV2Client owner;

    public RefreshContinuation(TransferV2Client transferV2Client, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = transferV2Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.notifyReceiver(null, null, this);
    }
}
