package app.transfer2;

/**
 * Frame for TransferFiles.uploadTransfer; its owner is TransferFiles even though it also keeps a
 * client field.
 */
public final class UploadContinuation extends n5.c_2 {
    public Object savedValue;
    public PhoneTransferClient client;
    public String savedText;
    public byte[] payload;
    public String savedName;
    public v5.c_2 callback;
    public TemplateChoice templateChoice;
    public o6.a_2 lock;
    public int savedIndex;
    public Object result;
    public int label;
    public final TransferFiles owner;

    public UploadContinuation(TransferFiles transferFiles, n5.c_2 completion) {
        super(completion);
        this.owner = transferFiles;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the top bit changes: label 0 becomes Integer.MIN_VALUE.
        this.label |= Integer.MIN_VALUE;
        return this.owner.uploadTransfer(null, null, null, null, null, 0, null, null, this);
    }
}
