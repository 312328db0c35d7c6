/*
 * Frame for resuming PhoneTransferClient.refreshAndEstablish, with a saved value and a Mutex
 * field; invokeSuspend stores the resumed value, ORs Integer.MIN_VALUE into label and calls
 * refreshAndEstablish with this frame alone.
 */
package app.transfer2;

public final class SyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object savedValue;
    public kotlinx.coroutines.sync.Mutex mutex;
    public Object result;
    public int label;
    public final PhoneTransferClient owner;

    public SyncContinuation(PhoneTransferClient phoneTransferClient, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = phoneTransferClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.refreshAndEstablish(this);
    }
}
