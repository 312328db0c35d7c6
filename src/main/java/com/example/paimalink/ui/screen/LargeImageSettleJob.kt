/*
 * Handles one settled pager page: it finds the matching photo, asks a predicate whether to load
 * it, starts a full-image load through the controller and launches background preloading on the IO
 * dispatcher. settledFlag and sharedTarget belong to the caller and persist across runs, so they
 * carry the last loaded version and the settled state from one page to the next.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import android.os.Trace
import androidx.compose.runtime.State
import image.ImageLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.GalleryPhoto
import preload.PreloadOptions

class LargeImageSettleJob(
    private val settledFlag: Ref.BooleanRef,
    private val photosState: State<List<GalleryPhoto>>,
    private val sharedTarget: Ref.ObjectRef<GalleryPhotoVersion?>,
    private val shouldLoadState: State<(GalleryPhoto, Any?, String, Boolean) -> Boolean>,
    private val controller: LargeImageController,
    private val scope: CoroutineScope,
    private val loader: ImageLoader,
    private val settleIndex: State<*>,
    private val preloadOptions: PreloadOptions,
    private val context: Context,
    private val pageIndex: Int
) {
    suspend fun run(page: SettledGalleryPage?) {
        // A null page only marks the state as settled.
        if (page == null) {
            settledFlag.element = true
            return
        }
        val target = page.photo
        val identifier = target.identifier
        val index = page.index
        // Prefer the photo at the settled index, otherwise look it up by its version
        val photo = photosState.value.getOrNull(index)?.takeIf { galleryPhotoVersion(it) == target }
            ?: photosState.value.firstOrNull { galleryPhotoVersion(it) == target }
            ?: return
        // A repeat of the last loaded version is skipped while settledFlag is false; once the flag
        // is true, the same page may load again.
        if (target == sharedTarget.element) {
            if (!settledFlag.element) return
        }
        Trace.beginSection("LargeImage.settled")
        try {
            // Every 20th count value is logged; for example, count 40 writes settled_40.
            val count = counter.incrementAndGet()
            if (count % 20 == 0) {
                log("settled_$count")
            }
        } finally {
            Trace.endSection()
        }
        // The predicate gets the photo, null, the identifier and false; if it returns false, the
        // run stops before any shared state changes.
        if (!shouldLoadState.value.invoke(photo, null, identifier, false)) return
        // The flag is cleared and the target recorded, so a later settle on the same version
        // returns early at the check above until the flag is set again.
        settledFlag.element = false
        controller.loadFullImage(identifier, LargeImageLoadBlock(photo, loader, null, 0), SettleStateCallback(settleIndex, 1))
        sharedTarget.element = target
        scope.launch(
            Dispatchers.IO,
            block = BackgroundPreloadTask(index, photosState, loader, preloadOptions, context, pageIndex, null)
        )
    }
}
