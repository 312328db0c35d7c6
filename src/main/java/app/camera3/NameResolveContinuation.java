/*
 * Suspension frame for SonyPhotoFetchService.pauseService. It saves the service, a String and one
 * more local, then on resume stores the result and calls pauseService again with a flagged label.
 */
package app.camera3;

public final class NameResolveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public SonyPhotoFetchService L$0;
    public String L$1;
    public Object L$2;
    public Object result;
    public int label;
    public final SonyPhotoFetchService this$0;

    public NameResolveContinuation(SonyPhotoFetchService sonyPhotoFetchService, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sonyPhotoFetchService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.pauseService(null, this);
    }
}
