/*
 * Holds the state of a suspended TransferFiles.submitTransfer call: a value, client, text, byte
 * payload, name, callback, TemplateChoice, Mutex lock and index, beside the resumed result and
 * step label.
 */
package app.transfer2;

/**
 * Frame for TransferFiles.submitTransfer; its owner is TransferFiles even though it also keeps a
 * client field.
 */
public final class UploadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object savedValue;
    public PhoneTransferClient client;
    public String savedText;
    public byte[] payload;
    public String savedName;
    public kotlin.jvm.functions.Function1 callback;
    public TemplateChoice templateChoice;
    public kotlinx.coroutines.sync.Mutex lock;
    public int savedIndex;
    public Object result;
    public int label;
    public final TransferFiles owner;

    public UploadContinuation(TransferFiles transferFiles, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = transferFiles;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets label's sign bit without touching its low bits, then re-enters with null or 0 for
        // every argument but this frame.
        this.label |= Integer.MIN_VALUE;
        return this.owner.submitTransfer(null, null, null, null, null, 0, null, null, this);
    }
}
