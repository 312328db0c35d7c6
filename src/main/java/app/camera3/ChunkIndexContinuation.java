/*
 * Suspension frame for SonyPhotoFetchService.handleRawPhoto. It keeps the service, an int array
 * and a long across suspension, then re-enters with null and zero arguments and a label whose top
 * bit is set.
 */
package app.camera3;

public final class ChunkIndexContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public SonyPhotoFetchService L$0;
    public int[] L$1;
    public long J$0;
    public Object result;
    public int label;
    public final SonyPhotoFetchService this$0;

    public ChunkIndexContinuation(SonyPhotoFetchService sonyPhotoFetchService, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sonyPhotoFetchService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleRawPhoto(null, null, null, 0, null, null, this);
    }
}
