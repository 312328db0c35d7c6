/*
 * Frame for resuming TransferV2Client.checkTransferStatus; invokeSuspend records the resumed
 * value, sets the top bit of label and calls that method with two nulls and this frame.
 */
package app.transfer2;

public final class CleanContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final TransferV2Client owner;

    public CleanContinuation(TransferV2Client transferV2Client, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = transferV2Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.checkTransferStatus(null, null, this);
    }
}
