package app.transfer2;

/**
 * Frame for TransferV2Client.expire; keeps a PhoneTransferClient in client.
 */
public final class ExpireContinuation extends n5.c_2 {
    public PhoneTransferClient client;
    public Object result;
    public int label;
    public final TransferV2Client owner;

    public ExpireContinuation(TransferV2Client transferV2Client, n5.c_2 completion) {
        super(completion);
        this.owner = transferV2Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit is set: 3 becomes -2147483645.
        this.label |= Integer.MIN_VALUE;
        return this.owner.expire(null, null, this);
    }
}
