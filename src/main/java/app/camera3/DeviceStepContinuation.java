package app.camera3;

/**
 * Frame for removeTasks; holds the manager and two other locals while suspended,
 * then re-enters it.
 */
public final class DeviceStepContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public UploadQueueManager L$0;
    public Object L$1;
    public Object L$2;
    public Object result;
    public int label;
    public final UploadQueueManager this$0;

    public DeviceStepContinuation(UploadQueueManager uploadQueueManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = uploadQueueManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.removeTasks(null, this);
    }
}
