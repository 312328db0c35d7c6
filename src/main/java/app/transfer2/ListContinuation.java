package app.transfer2;

/**
 * Frame for PhoneTransferClient.list, which takes only this frame.
 */
public final class ListContinuation extends n5.c_2 {
    public PhoneTransferClient client;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public ListContinuation(PhoneTransferClient phoneTransferClient, n5.c_2 completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the top bit changes, so 1 becomes -2147483647.
        this.label |= Integer.MIN_VALUE;
        return this.owner.list(this);
    }
}
