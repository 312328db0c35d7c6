/*
 * Coroutine body over a PhotoCacheManager with two kinds. Kind 0 builds an insertion-ordered map
 * from each cache key to its timestamp as a LocalDateTime in the device's zone. Any other kind
 * returns the keys as they are. invoke creates a fresh instance of the same kind for each run and
 * starts it with Unit, and neither branch has a suspension point.
 */
package app.transfer3;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LoadTimestampsCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int kind;
    public final PhotoCacheManager repository;

    public LoadTimestampsCoroutine(PhotoCacheManager repository, kotlin.coroutines.Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.repository = repository;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        // create discards the scope value and keeps only the repository and kind, so each run gets
        // a new coroutine of the same kind.
        switch (kind) {
            case 0:
                return new LoadTimestampsCoroutine(repository, completion, 0);
            default:
                return new LoadTimestampsCoroutine(repository, completion, 1);
        }
    }

    @Override
    public final Object invoke(Object scopeObj, Object completionObj) {
        int kind = this.kind;
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) scopeObj;
        kotlin.coroutines.Continuation completion = (kotlin.coroutines.Continuation) completionObj;
        switch (kind) {
            case 0:
                return ((LoadTimestampsCoroutine) create(scope, completion)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((LoadTimestampsCoroutine) create(scope, completion)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        PhotoCacheManager repository = this.repository;
        switch (kind) {
            case 0:
                Object coroutineSuspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
                // A failed earlier result is rethrown here, before the repository is touched.
                kotlin.ResultKt.throwOnFailure(result);
                Iterable iterable = repository.keys();
                int capacity;
                // Capacity follows the key count, with 10 assumed when the iterable's size is
                // unknown, and is never below 16; with 3 keys the map still starts at 16.
                Map map = new LinkedHashMap<>((capacity = kotlin.collections.MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10))) < 16 ? 16 : capacity);
                // Map each key to its stored timestamp as a local date-time
                for (Object item : iterable) {
                    Object key;
                    // Each key is cast to String and its epoch-millisecond timestamp is converted
                    // in the system zone, so 0 becomes 1970-01-01T00:00 when that zone is UTC. A
                    // key seen twice keeps its first position and the later value.
                    map.put(key = item, LocalDateTime.ofInstant(Instant.ofEpochMilli(repository.timestampOf((String) key)), ZoneId.systemDefault()));
                }
                return map;
            default:
                Object singletons = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
                kotlin.ResultKt.throwOnFailure(result);
                return repository.keys();
        }
    }
}
