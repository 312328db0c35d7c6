package app.transfer2;

/**
 * Frame that re-enters TransferV2Client.refresh; client holds a PhoneTransferClient.
 */
public final class RefreshContinuation extends n5.c_2 {
    public PhoneTransferClient client;
    public Object result;
    public int label;
    public final TransferV2Client owner;

    public RefreshContinuation(TransferV2Client transferV2Client, n5.c_2 completion) {
        super(completion);
        this.owner = transferV2Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // With the sign bit on, label 1 reads -2147483647.
        this.label |= Integer.MIN_VALUE;
        return this.owner.refresh(null, null, this);
    }
}
