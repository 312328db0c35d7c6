/*
 * Frame for resuming TransferV2Client.loadTemplates, with v2Client and client fields beside the
 * resumed result and step label; invokeSuspend marks label with its top bit and re-enters
 * loadTemplates with this frame.
 */
package app.transfer2;

public final class CountContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public TransferV2Client v2Client;
    public PhoneTransferClient client;
    public Object result;
    public int label;
    public final TransferV2Client owner;

    public CountContinuation(TransferV2Client transferV2Client, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = transferV2Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.loadTemplates(null, this);
    }
}
