/*
 * Maps a list of grid items one by one through StorageLoadingUseCase.mapItem, which may suspend,
 * and yields the non-null results as a list. The object works as a resumable state machine: label
 * 0 starts the loop, and label 1 means a mapItem call suspended and invokeSuspend has been
 * re-entered with its outcome. Locals do not survive a suspension, so each round copies them into
 * the spilled fields before the call and reads them back on resume. create copies the five
 * constructor arguments into a fresh instance, and invoke starts that instance.
 */
package app.camera3;

import app.camera.cache.GridPhotoItem;
import app.camera.PhotoInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ItemMapCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The spilled fields hold the loop's locals across a suspension; they are written before every
     * mapItem call and read only when label is 1.
     */
    public StorageLoadingUseCase spilledLoading;
    public PhotoInfo spilledInfo;
    public Collection spilledResults;
    public Iterator spilledIterator;
    public int spilledSize;
    public long spilledGeneration;
    public int label;
    public final List items;
    public final StorageLoadingUseCase loading;
    public final PhotoInfo cacheInfo;
    public final int targetSize;
    public final long generationId;

    public ItemMapCoroutine(List items, StorageLoadingUseCase loading, PhotoInfo cacheInfo, int targetSize,
            long generationId, Continuation completion) {
        super(2, completion);
        this.items = items;
        this.loading = loading;
        this.cacheInfo = cacheInfo;
        this.targetSize = targetSize;
        this.generationId = generationId;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        int targetSize = this.targetSize;
        long generationId = this.generationId;
        return new ItemMapCoroutine(items, loading, cacheInfo, targetSize, generationId, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ItemMapCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        int label = this.label;
        Collection results;
        StorageLoadingUseCase loading;
        Iterator iterator;
        int size;
        PhotoInfo info;
        long generation;
        if (label != 0) {
            if (label != 1) {
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            generation = this.spilledGeneration;
            size = this.spilledSize;
            iterator = this.spilledIterator;
            results = this.spilledResults;
            info = this.spilledInfo;
            loading = this.spilledLoading;
            // On the resume path, a failed mapItem call is rethrown here; otherwise result is the
            // mapped item for the element taken before the suspension.
            ResultKt.throwOnFailure(result);
            GridPhotoItem mapped = (GridPhotoItem) result;
            if (mapped != null) {
                results.add(mapped);
            }
        } else {
            ResultKt.throwOnFailure(result);
            results = new ArrayList();
            iterator = items.iterator();
            loading = this.loading;
            info = this.cacheInfo;
            size = this.targetSize;
            generation = this.generationId;
        }
        while (iterator.hasNext()) {
            GridPhotoItem item = (GridPhotoItem) iterator.next();
            this.spilledLoading = loading;
            this.spilledInfo = info;
            this.spilledResults = results;
            this.spilledIterator = iterator;
            this.spilledSize = size;
            this.spilledGeneration = generation;
            this.label = 1;
            Object value = StorageLoadingUseCase.mapItem(loading, item, info, size, generation, this);
            if (value == suspended) {
                return suspended;
            }
            GridPhotoItem mapped = (GridPhotoItem) value;
            if (mapped != null) {
                results.add(mapped);
            }
        }
        return kotlin.collections.CollectionsKt.toList(results);
    }
}
