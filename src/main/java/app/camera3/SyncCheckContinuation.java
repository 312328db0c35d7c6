/*
 * Suspension frame for SonyPhotoFetchService.fetchBufferObjectInfo. It saves no locals, only the
 * result and label, and re-enters the method once label is marked as resumed.
 */
package app.camera3;

public final class SyncCheckContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final SonyPhotoFetchService this$0;

    public SyncCheckContinuation(SonyPhotoFetchService sonyPhotoFetchService, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sonyPhotoFetchService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchBufferObjectInfo(null, this);
    }
}
