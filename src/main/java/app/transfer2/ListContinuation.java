/*
 * Frame for resuming PhoneTransferClient.sendHeartbeat, which takes no arguments besides this
 * frame; invokeSuspend saves the resumed value in result, sets label's top bit and calls
 * sendHeartbeat.
 */
package app.transfer2;

public final class ListContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneTransferClient client;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public ListContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.sendHeartbeat(this);
    }
}
