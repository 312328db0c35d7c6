/*
 * Suspension frame for SonyPhotoFetchService.fetchFullPhotoData. It saves one object, a boolean
 * and a long across suspension, then re-enters the method with null arguments and a resume-flagged
 * label.
 */
package app.camera3;

public final class UsbCheckContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public boolean Z$0;
    public long J$0;
    public Object result;
    public int label;
    public final SonyPhotoFetchService this$0;

    public UsbCheckContinuation(SonyPhotoFetchService sonyPhotoFetchService, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sonyPhotoFetchService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchFullPhotoData(null, null, null, null, null, this);
    }
}
