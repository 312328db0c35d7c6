/*
 * Suspension frame for StorageLoadingUseCase.loadCachedPhotos. Three lists, an iterator and two
 * ints keep the loop's position across suspensions, together with a Function1 and the use case. On
 * resume it flags label and re-enters the method.
 */
package app.camera3;

import java.util.Iterator;
import java.util.List;

public final class PageBatchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public StorageLoadingUseCase L$0;
    public Object L$1;
    public kotlin.jvm.functions.Function1 L$2;
    public List L$3;
    public List L$4;
    public List L$5;
    /**
     * The iterator is kept so iteration continues from the same element after each suspension.
     */
    public Iterator L$6;
    public int I$0;
    public int I$1;
    public Object result;
    public int label;
    public final StorageLoadingUseCase this$0;

    public PageBatchContinuation(StorageLoadingUseCase storageLoadingUseCase, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = storageLoadingUseCase;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.loadCachedPhotos(null, null, this);
    }
}
