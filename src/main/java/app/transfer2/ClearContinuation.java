/*
 * Frame for resuming PhoneTransferClient.hasScope: invokeSuspend stores the resumed value in
 * result, ORs Integer.MIN_VALUE into label and re-enters hasScope with null for its other argument
 * and this frame.
 */
package app.transfer2;

public final class ClearContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneTransferClient client;
    public String savedText;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public ClearContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.hasScope(null, this);
    }
}
