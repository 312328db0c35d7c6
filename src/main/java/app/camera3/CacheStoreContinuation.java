/*
 * Suspension frame for UploadQueueManager.executeSafely. It saves a Function1 and two other locals
 * across the suspension, then re-enters the method with a resume-flagged label and returns its
 * result unchanged.
 */
package app.camera3;

public final class CacheStoreContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public kotlin.jvm.functions.Function1 L$1;
    public Object L$2;
    public Object result;
    public int label;
    public final UploadQueueManager this$0;

    public CacheStoreContinuation(UploadQueueManager uploadQueueManager, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = uploadQueueManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.executeSafely(null, this);
    }
}
