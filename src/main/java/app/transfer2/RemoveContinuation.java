/*
 * Frame for resuming PhoneTransferClient.claimPairing, with client, text and name fields;
 * invokeSuspend records the resumed value, ORs Integer.MIN_VALUE into label and re-enters
 * claimPairing with null and this frame.
 */
package app.transfer2;

public final class RemoveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneTransferClient client;
    public String savedText;
    public String savedName;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public RemoveContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.claimPairing(null, this);
    }
}
