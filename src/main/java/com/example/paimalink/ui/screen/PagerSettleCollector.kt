/*
 * Suspends while collecting pages taken from snapshots of the pager state and photo list, and runs
 * a new LargeImageSettleJob for each emitted value. settleIndex is passed to each job as its
 * pageIndex.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import image.ImageLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import model.GalleryPhoto
import preload.PreloadOptions

suspend fun CoroutineScope.collectPagerSettles(
    pagerState: PagerState,
    pageState: State<List<GalleryPhoto>>,
    selectionState: State<(GalleryPhoto, Any?, String, Boolean) -> Boolean>,
    controller: LargeImageController,
    scope: CoroutineScope,
    loader: ImageLoader,
    settleState: State<*>,
    preloadOptions: PreloadOptions,
    context: Context,
    settleIndex: Int
) {
    // Both refs are created once per collection and shared by every job, so the last loaded
    // version and the settled flag persist between settles.
    val lastPage = Ref.ObjectRef<GalleryPhotoVersion?>()
    val settledFlag = Ref.BooleanRef()
    // Each emitted value must be a SettledGalleryPage or null, or the cast fails.
    i6.o.h(i6.o.j(snapshotFlow(PagerSnapshotAction(pagerState, pageState, 0)))) { page ->
        LargeImageSettleJob(
            settledFlag,
            pageState,
            lastPage,
            selectionState,
            controller,
            scope,
            loader,
            settleState,
            preloadOptions,
            context,
            settleIndex
        ).run(page as SettledGalleryPage?)
    }
}
