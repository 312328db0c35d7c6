/*
 * Decides synchronously whether a photo's extension group holds an item that still needs
 * processing, with no suspension point, so the result always comes back on the first call. invoke
 * builds a fresh copy through create from the captured map, photo, session, loader and generation,
 * then runs invokeSuspend on it. The loader supplies both the thumbnail cache and the signature
 * provider that the check reads.
 */
package app.camera3;

import app.camera.cache.GridPhotoItem;
import app.camera.cache.ItemListKt;
import app.camera.cache.PhotoMetadata;
import app.camera.PhotoInfo;
import app.storage.ThumbnailCache;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Returns true at the first item for the photo's extension that has neither URI and still needs
 * work. That is: its session is positive and different, it has no cache entry for its size, or its
 * stored signature differs from this generation's. Cached items without metadata are skipped.
 */
public final class TemplateMatchCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Map thumbnailsByExt;
    public final PhotoInfo photoInfo;
    public final long sessionId;
    public final StorageLoadingUseCase loading;
    public final long generation;

    public TemplateMatchCoroutine(Map thumbnailsByExt, PhotoInfo photoInfo, long sessionId,
            StorageLoadingUseCase loading, long generation, Continuation completion) {
        super(2, completion);
        this.thumbnailsByExt = thumbnailsByExt;
        this.photoInfo = photoInfo;
        this.sessionId = sessionId;
        this.loading = loading;
        this.generation = generation;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        StorageLoadingUseCase loading = this.loading;
        long generation = this.generation;
        // The scope value is ignored. Only the captured fields carry over to the new instance.
        return new TemplateMatchCoroutine(thumbnailsByExt, photoInfo, sessionId, loading, generation, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((TemplateMatchCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        String fileName = this.photoInfo.fileName;
        // The key is the text after the last dot, lowercased. For example, "IMG_01.JPG" gives
        // "jpg", and a name with no dot, such as "RAW", falls back to the whole name, "raw".
        String key = kotlin.text.StringsKt.substringAfterLast(fileName, '.', fileName).toLowerCase(Locale.ROOT);
        // An unknown extension is treated as an empty list, which gives false.
        List list = (List) this.thumbnailsByExt.get(key);
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        boolean empty = list.isEmpty();
        boolean found = false;
        if (!empty) {
            // The loop stops at the first match. Items that already have either URI are passed
            // over without any cache lookup.
            for (GridPhotoItem item : (List<GridPhotoItem>) list) {
                if (item.cachedUri == null && item.thumbnailUri == null) {
                    long itemSessionId = item.sessionId;
                    // A session id of 0 or below matches any session.
                    if (itemSessionId <= 0L || itemSessionId == sessionId) {
                        StorageLoadingUseCase loading = this.loading;
                        ThumbnailCache cache = loading.thumbnailCache;
                        // A null lookup means there is no cache entry at this item's size, so
                        // control drops to found = true.
                        if (cache.lookup(ItemListKt.getCacheKey(item), item.size) != null) {
                            if (!cache.hasMetadata(ItemListKt.getCacheKey(item))) {
                                continue;
                            }
                            // If the metadata is null, a null signature is compared. areEqual
                            // treats null safely, so the item counts as found unless the provider
                            // also yields null.
                            PhotoMetadata metadata = cache.getMetadata(ItemListKt.getCacheKey(item));
                            // 缓存签名与当前一致时无需处理
                            if (Intrinsics.areEqual(metadata != null ? metadata.signature : null,
                                    loading.signatureProvider.signatureFor(generation))) {
                                continue;
                            }
                        }
                    }
                    // Reached for a positive, different session, a cache miss, or a signature
                    // mismatch.
                    found = true;
                    break;
                }
            }
        }
        // The boolean is boxed as the coroutine's result.
        return found;
    }
}
