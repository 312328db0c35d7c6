/*
 * Suspension frame for StorageLoadingUseCase.loadMorePhotos. It keeps three locals and an int
 * across suspension, then re-enters with 0 and null arguments and a resume-flagged label.
 */
package app.camera3;

public final class PageLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public int I$0;
    public Object result;
    public int label;
    public final StorageLoadingUseCase this$0;

    public PageLoadContinuation(StorageLoadingUseCase storageLoadingUseCase, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = storageLoadingUseCase;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.loadMorePhotos(0, null, this);
    }
}
