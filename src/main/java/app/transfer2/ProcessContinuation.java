/*
 * Frame for resuming PhoneTransferClient.requestRaw, with a TokenVerifier field; invokeSuspend
 * saves the resumed value, sets label's top bit and calls requestRaw with four nulls and this
 * frame.
 */
package app.transfer2;

public final class ProcessContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public TokenVerifier verifier;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public ProcessContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.requestRaw(null, null, null, null, this);
    }
}
