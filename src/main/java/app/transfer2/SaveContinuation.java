package app.transfer2;

/**
 * Frame for PhoneTransferClient.save; mutex holds an o6.c_2, as in SyncContinuation.
 */
public final class SaveContinuation extends n5.c_2 {
    public PhoneTransferClient client;
    public String savedText;
    public o6.c_2 mutex;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public SaveContinuation(PhoneTransferClient phoneTransferClient, n5.c_2 completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit is added: 2 becomes -2147483646.
        this.label |= Integer.MIN_VALUE;
        return this.owner.save(null, this);
    }
}
