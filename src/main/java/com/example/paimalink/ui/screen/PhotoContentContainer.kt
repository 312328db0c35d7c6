/*
 * Lays out the photo area as one full-size Box with a rounded orange border, stacking its layers
 * in order: a 150 ms crossfade between grid and large image, an optional rating-refresh button,
 * back and delete buttons while a photo is open, and the caller's slot. Which layers appear is
 * decided by selectedPhoto, selectedPhotoIndex, cameraBrand and photoGridItems. One computed
 * showLarge value drives both the crossfade and contentSlot, so the two always agree on the
 * current mode. The buttons only invoke the callbacks passed in.
 */
package com.example.paimalink.ui.screen

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.camera.CameraBrand
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoSyncState
import app.transfer3.PhotoCacheManager
import app.camera3.PhotoUploadManager
import app.camera3.UploadQueueManager
import java.io.File

/**
 * 照片内容容器。
 * 包含照片网格显示、过渡动画、刷新按钮、返回按钮和删除按钮。
 * The grid and large-image arguments are handed on unchanged to the grid (PhotoGridScreen) and to
 * LargeImageScreen; contentSlot is drawn last, on top of everything.
 */
@Composable
internal fun PhotoCardContent(
    selectedPhoto: GridPhotoItem?,
    selectedPhotoIndex: Int,
    pagerState: PagerState,
    list: List<GridPhotoItem>,
    previewQuality: String,
    columnCount: Int,
    photoCacheManager: PhotoCacheManager,
    cameraService: UsbCameraSession,
    uploadManager: PhotoUploadManager,
    uploadQueueManager: UploadQueueManager,
    scope: kotlinx.coroutines.CoroutineScope,
    cameraBrand: CameraBrand?,
    onPhotoChanged: (Int, GridPhotoItem, File?) -> Unit,
    onSyncStateChanged: (PhotoSyncState?) -> Unit,
    photoGridItems: List<GridPhotoItem>,
    groupedPhotos: Map<Long, List<GridPhotoItem>>,
    collapsedTransferHourKeys: Set<String>,
    collapsedCaptureHourKeys: Set<String>,
    allSelected: Boolean,
    showFtp: Boolean,
    subtitle: String,
    showPreview: Boolean,
    onRefreshRatings: () -> Unit,
    importStage: Pair<Int, Int>?,
    onPhotoClick: (GridPhotoItem, Int) -> Unit,
    onScrollPositionChanged: (Int, Int) -> Unit,
    onToggleHour: (String) -> Unit,
    firstVisible: Int,
    pageCount: Int,
    hasError: Boolean,
    isRefreshing: Boolean,
    onLoadMore: () -> Unit,
    lazyGridState: LazyGridState,
    onBackFromLargeImage: () -> Unit,
    onDeletePhoto: () -> Unit,
    contentSlot: @Composable BoxScope.(Boolean) -> Unit
) {
    // rememberUpdatedState returns one State that is refreshed with selectedPhoto on every
    // recomposition, so the crossfade content holding it reads the current selection rather than
    // the value from when it captured the State.
    val selectedPhotoState = rememberUpdatedState(selectedPhoto)
    // Box children draw in declaration order, so each later sibling (refresh button, button row,
    // contentSlot) overlays the crossfade, and TopStart is the placement for children that set no
    // align of their own.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .border(width = 2.dp, color = Color(0xFFFFCC99), shape = RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // 有加载项且选中索引有效时切换到大图
        val showLarge = selectedPhoto != null && selectedPhotoIndex >= 0

        /**
         * 网格与大图之间的过渡动画。
         */
        Crossfade(
            targetState = showLarge,
            animationSpec = tween(150),
            label = "grid_large_transition"
        ) { showLargeImage ->
            // The grid/large-image content: the large image while one is open, the photo grid
            // otherwise; the grid reads the selection state only when it is shown.
            PhotoContentContainerLambda(
                pagerState, list, previewQuality, columnCount, photoCacheManager, cameraService,
                uploadManager, uploadQueueManager, scope, cameraBrand, onPhotoChanged, onSyncStateChanged,
                photoGridItems, groupedPhotos, collapsedTransferHourKeys, collapsedCaptureHourKeys,
                allSelected, showFtp, subtitle, showPreview, onPhotoClick, onScrollPositionChanged,
                onToggleHour, firstVisible, pageCount, hasError, isRefreshing, onLoadMore, lazyGridState,
                selectedPhotoState
            ).invoke(showLargeImage, currentComposer, 0)
        }

        /**
         * 浮动按钮仅在未查看照片、当前相机为 尼康 且有照片时显示
         */
        if (selectedPhoto == null &&
            cameraBrand == CameraBrand.NIKON &&
            photoGridItems.isNotEmpty()
        ) {
            // The button is pinned bottom-right with a 16dp inset. A non-null importStage both
            // switches the icon to a progress ring and supplies its (current, total) values, for
            // example (3, 12) shows a quarter-filled ring.
            FloatingActionButton(
                onClick = onRefreshRatings,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                content = { RefreshIndicatorContent(loading = importStage != null, progress = importStage) }
            )
        }

        /**
         * 返回和删除按钮（查看照片时显示，覆盖在顶部）
         */
        if (selectedPhoto != null) {
            // This condition checks selectedPhoto alone, not showLarge. For example, with a photo
            // set and selectedPhotoIndex of -1, the crossfade shows the grid, yet these buttons
            // still appear above it. The two buttons sit side by side 8dp apart at the top-left.
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                /**
                 * 返回按钮
                 */
                Button(
                    onClick = onBackFromLargeImage,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF8800).copy(alpha = 0.9f)
                    ),
                    content = BackButtonLabel
                )

                /**
                 * 删除按钮
                 */
                Button(
                    onClick = onDeletePhoto,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B6B).copy(alpha = 0.9f)
                    ),
                    content = DeleteButtonLabel
                )
            }
        }

        // The slot is called last so whatever it draws sits above every other layer. It receives
        // showLarge, which is true only when selectedPhoto is non-null and selectedPhotoIndex is
        // at least 0.
        contentSlot(showLarge)
    }
}
