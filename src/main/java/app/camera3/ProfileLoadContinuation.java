/*
 * Suspension frame for SonyPhotoFetchService.enqueueUpload. It saves the service, an
 * UploadQueueManager and a String. On resume it re-enters enqueueUpload with null, zero and false
 * arguments and a flagged label.
 */
package app.camera3;

public final class ProfileLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public SonyPhotoFetchService L$0;
    public UploadQueueManager L$1;
    public String L$2;
    public Object result;
    public int label;
    public final SonyPhotoFetchService this$0;

    public ProfileLoadContinuation(SonyPhotoFetchService sonyPhotoFetchService, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sonyPhotoFetchService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.enqueueUpload(null, null, 0L, null, null, false, false, 0L, this);
    }
}
