/*
 * Frame for resuming TransferV2Client.refreshSession, keeping a client field alongside result and
 * label; invokeSuspend saves the resumed value, sets label's top bit and calls refreshSession with
 * nulls and this frame.
 */
package app.transfer2;

public final class ExpireContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneTransferClient client;
    public Object result;
    public int label;
    public final TransferV2Client owner;

    public ExpireContinuation(TransferV2Client transferV2Client, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = transferV2Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.refreshSession(null, null, this);
    }
}
