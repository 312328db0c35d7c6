package app.transfer2;

/**
 * Frame for PhoneTransferClient.size, with no saved fields besides result and label.
 */
public final class SizeContinuation extends n5.c_2 {
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public SizeContinuation(PhoneTransferClient phoneTransferClient, n5.c_2 completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.size(null, null, this);
    }
}
