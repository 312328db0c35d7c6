/*
 * Handles emitted values in one of three ways chosen by caseIndex, reading the four untyped
 * context slots as a different type in each case. Case 0 watches grid scroll info and calls a
 * load-more callback at most once per scroll gesture near the end of the list. Case 1 runs a block
 * for each value as a child coroutine, cancelling and joining the previous child first. Any other
 * index merges updated photo metadata into the photo list and, if that photo is open, refreshes
 * the viewer's details and preview. The Ref objects passed in belong to the caller and keep state
 * across emissions.
 */
package com.example.paimalink.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.paimalink.util.FileLogger
import image.PhotoListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import model.GalleryPhoto
import model.GalleryPhotoSources
import model.PhotoDetails
import model.PhotoMetadata
import model.PreviewRequest
import store.PhotoStore
import viewer.PhotoViewerModel

/**
 * Each ctx slot must hold exactly the type its case casts it to; a mismatch throws
 * ClassCastException on the first emit.
 */
class GalleryEffectCollector(
    private val ctxA: Any?,
    private val ctxB: Any?,
    private val ctxC: Any?,
    private val ctxD: Any?,
    private val caseIndex: Int
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (caseIndex) {
            0 -> {
                val info = value as GridScrollInfo
                val scrolledFlag = ctxA as Ref.BooleanRef
                // When scrolling stops, the flag is cleared so the next gesture can trigger
                // another load.
                if (!info.isScrollInProgress) {
                    scrolledFlag.element = false
                } else if (!scrolledFlag.element) {
                    val lastVisibleIndex = info.lastVisibleItemIndex
                    val totalItems = info.totalItemsCount
                    val scrollingDown = info.lastScrolledForward
                    val canLoadMore = (ctxB as State<Boolean>).value
                    val isRefreshing = (ctxC as State<Boolean>).value
                    val loadMoreState = ctxD as State<(() -> Unit)?>
                    val hasLoadMoreCallback = loadMoreState.value != null

                    // A load needs all of these: a visible last item, a non-empty list, forward
                    // scrolling, more data available, no refresh running and a callback present.
                    if (lastVisibleIndex != null && totalItems > 0 && scrollingDown && canLoadMore && !isRefreshing && hasLoadMoreCallback) {
                        // The threshold is six items before the end, clamped at 0: with 50 items,
                        // reaching index 44 triggers a load; with 4 items the threshold is 0, so
                        // any visible item triggers it.
                        val loadMoreThreshold = (totalItems - 6).coerceAtLeast(0)
                        if (lastVisibleIndex >= loadMoreThreshold) {
                            // The flag is set before the callback runs, so later emissions in the
                            // same gesture skip loading.
                            scrolledFlag.element = true
                            FileLogger.i("PhotoGridScreen", "🔄 用户下滑到列表底部，触发加载更多...")
                            loadMoreState.value?.invoke()
                        }
                    }
                }
            }
            1 -> {
                // Cancels the previous child and waits for it before starting the next one
                val job = ctxA as Ref.ObjectRef<Job?>
                job.element?.let {
                    it.cancel(kotlinx.coroutines.CancellationException("Child of the scoped flow was cancelled"))
                    it.join()
                }
                // UNDISPATCHED runs the new child at once, up to its first suspension, before emit
                // returns; its Job is stored so the next value can cancel it.
                job.element = (ctxB as CoroutineScope).launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = { (ctxC as suspend FlowCollector<Any?>.(Any?) -> Unit).invoke(ctxD as FlowCollector<Any?>, value) }
                )
            }
            else -> {
                val metadata = value as PhotoMetadata
                val refreshCounter = ctxD as MutableIntState
                val viewer = ctxA as PhotoViewerModel
                val photosState = ctxB as MutableState<List<GalleryPhoto>>
                // An identifier that matches no list entry is ignored.
                val existing = photosState.value.firstOrNull { it.metadata?.identifier == metadata.identifier }
                if (existing != null) {
                    val previous = existing.metadata
                    // Only refresh when the metadata revision actually changed
                    if (previous == null || previous.revision != metadata.revision) {
                        // Clearing cachedThumbnail keeps the old thumbnail from being reused for
                        // the changed metadata.
                        val updated = existing.copy(cachedThumbnail = null, metadata = metadata)
                        val store = ctxC as PhotoStore
                        // Only the matching entry is replaced and list order is kept; the new list
                        // is written through PhotoListState with the store.
                        PhotoListState.setPhotoList(store, photosState, photosState.value.map {
                            if (it.metadata?.identifier == metadata.identifier) updated else it
                        })
                        // The viewer receives the list read back from photosState after the write.
                        viewer.setPhotos(photosState.value)
                        if (viewer.currentPhoto.value?.metadata?.identifier == metadata.identifier) {
                            // The counter is incremented once each time the open photo's metadata
                            // changes.
                            refreshCounter.intValue = refreshCounter.intValue + 1
                            viewer.setCurrentPhoto(updated, viewer.currentIndex.value)
                            val name = updated.name
                            viewer.updateDetails(
                                PhotoDetails(
                                    null,
                                    name.substringBeforeLast('.', name),
                                    updated.id,
                                    metadata,
                                    updated.dateTaken,
                                    GalleryPhotoSources.previewSourceOf(updated)
                                )
                            )
                            // The preview request uses the updated photo's source.
                            viewer.requestPreview(
                                PreviewRequest(GalleryPhotoSources.previewSourceOf(updated), null, false, 22, false)
                            )
                        }
                    }
                }
            }
        }
    }
}
