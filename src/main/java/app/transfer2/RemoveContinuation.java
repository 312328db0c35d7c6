package app.transfer2;

/**
 * Resumes through PhoneTransferClient.access$claimPairing rather than through a method named after
 * removal.
 */
public final class RemoveContinuation extends n5.c_2 {
    public PhoneTransferClient client;
    public String savedText;
    public String savedName;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public RemoveContinuation(PhoneTransferClient phoneTransferClient, n5.c_2 completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The accessor is static, so owner is passed in as its first argument.
        return PhoneTransferClient.access$claimPairing(this.owner, null, this);
    }
}
