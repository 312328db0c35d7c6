/*
 * Lays out the main photo screen as a full-size box holding a column that stacks the top info bar,
 * optional capture alerts, the transfer upload banner and a card with the photo content.
 * MainContentArea takes the screen's state and callbacks from its caller and hands them down.
 * PhotoContentContainer turns the two selected-photo flows into Compose state and forwards
 * everything to PhotoCardContent. Apart from those two collected flows no state is held here, so
 * each change arrives as a new parameter value or a flow emission that triggers recomposition. The
 * order of children in the column fixes their vertical order on screen.
 */
package com.example.paimalink.ui.screen

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.StorageInfo
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoSyncState
import app.camera.UsbCameraSession
import app.camera.session.LumixCameraSession
import app.camera3.CameraEventUseCase
import app.camera3.PhotoUploadManager
import app.camera3.QueueStats
import app.camera3.UploadQueueManager
import app.transfer3.PhotoCacheManager
import app.ui.transfer.CaptureAlertsKt
import androidx.compose.runtime.currentComposer
import app.ui.transfer.TopInfoBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Entry composable for the main area. It reads cameraBrand, cameraStatus and cameraService itself
 * only to decide whether to show capture alerts. Other parameters it uses go straight to
 * TopInfoBar, TransferUploadBanner or PhotoContentContainer.
 */
@Composable
public fun MainContentArea(modifier: Modifier, title: String, badgeCount: Int, cameraInfo: CameraInfo?, cameraStatus: String, showStatus: Boolean, showStorage: Boolean, showTransfer: Boolean, totalBytes: Long?, freeSpace: String?, usedSpace: String?, storageList: List<StorageInfo>, selectedStorageIds: Set<String>, allSelected: Boolean, showFtp: Boolean, showImport: Boolean, onBackClick: () -> Unit, onClearCacheClick: () -> Unit, onFtpClick: () -> Unit, onImportClick: () -> Unit, onStorageSelect: () -> Unit, onNetworkInfoClick: () -> Unit, onSettingsClick: (() -> Unit)?, onHelpClick: (() -> Unit)?, canDelete: Boolean, selectedPhotoFlow: StateFlow<GridPhotoItem?>, selectedPhotoIndexFlow: StateFlow<Int>, pagerState: androidx.compose.foundation.pager.PagerState, list: List<GridPhotoItem>, previewQuality: String, columnCount: Int, photoGridItems: List<GridPhotoItem>, groupedPhotos: Map<Long, List<GridPhotoItem>>, collapsedTransferHourKeys: Set<String>, collapsedCaptureHourKeys: Set<String>, lazyGridState: androidx.compose.foundation.lazy.grid.LazyGridState, firstVisible: Int, pageCount: Int, fadeAnim: Animatable<Float, out AnimationVector>, slideAnim: Animatable<Float, out AnimationVector>, scaleAnim: Animatable<Float, out AnimationVector>, gridLayout: String, isGridMode: Boolean, isSelectionMode: Boolean, isLoadingMore: Boolean, showPreview: Boolean, queueStats: QueueStats, hasError: Boolean, isRefreshing: Boolean, subtitle: String, onPhotoChanged: (Int, GridPhotoItem, java.io.File?) -> Unit, onSyncStateChanged: (PhotoSyncState?) -> Unit, onPhotoClick: (GridPhotoItem, Int) -> Unit, onScrollPositionChanged: (Int, Int) -> Unit, onToggleHour: (String) -> Unit, onToggleKeyboard: () -> Unit, onKeyboardPageChange: (Int) -> Unit, onLoadMore: () -> Unit, onBackFromLargeImage: () -> Unit, onDeletePhoto: () -> Unit, onRefreshRatings: () -> Unit, importStage: Pair<Int, Int>?, photoCacheManager: PhotoCacheManager, cameraService: UsbCameraSession, uploadManager: PhotoUploadManager, uploadQueueManager: UploadQueueManager, cameraEventUseCase: CameraEventUseCase, cameraBrand: CameraBrand?, scope: CoroutineScope, onPhotoAction: @Composable BoxScope.(Boolean) -> Unit) {
    Box(modifier = modifier.fillMaxSize()) {
        // animateContentSize with a 300 ms tween animates any change in the column's measured size
        // over 300 ms instead of applying it at once.
        Column(modifier = Modifier.fillMaxSize().animateContentSize(animationSpec = tween(durationMillis = 300))) {
            // Only a connected Panasonic camera with a Lumix session shows the capture alerts
            val lumixSession = if (cameraBrand == CameraBrand.PANASONIC && cameraStatus.equals("\u5df2\u8fde\u63a5")) {
                // The safe cast yields null for any other session type, so a connected Panasonic
                // camera whose session is not a LumixCameraSession gets no alerts. A null
                // cameraBrand never equals PANASONIC and also ends here as null.
                cameraService.session as? LumixCameraSession
            } else {
                null
            }
            // Arguments are positional, so their order must match TopInfoBar's parameter order.
            // Several neighbours share a type (the Boolean flags, the String? space values, the
            // click lambdas), so a swapped pair would still compile. TopInfoBar receives a plain
            // Modifier, not this composable's modifier.
            TopInfoBar(
                title,
                badgeCount,
                cameraInfo,
                cameraStatus,
                Modifier,
                showStatus,
                showStorage,
                showTransfer,
                totalBytes,
                freeSpace,
                usedSpace,
                storageList,
                selectedStorageIds,
                allSelected,
                showImport,
                onBackClick,
                onClearCacheClick,
                onFtpClick,
                onImportClick,
                onStorageSelect,
                onNetworkInfoClick,
                onSettingsClick,
                onHelpClick
            )
            // When the status or brand stops matching, lumixSession becomes null on the next
            // recomposition and the alerts leave composition.
            if (lumixSession != null) {
                // Keying on the session instance discards and recreates the CaptureAlerts subtree
                // whenever a different LumixCameraSession appears. This keeps remembered state
                // from an old session from carrying over to a new one.
                key(lumixSession) {
                    CaptureAlertsKt.CaptureAlerts(lumixSession, currentComposer, 0)
                }
            }
            // Placed between the info bar (and any alerts) and the photo card, so it always
            // renders above the photos.
            TransferUploadBanner(queueStats, onToggleKeyboard, canDelete)
            // Positional arguments here line up one-for-one with PhotoContentContainer's
            // declaration. The two collapsed-hour key sets and the run of lambdas are easy to swap
            // unnoticed. Inside a Column, fillMaxHeight takes the height left after the children
            // above it.
            PhotoContentContainer(
                Modifier.fillMaxWidth().fillMaxHeight(),
                selectedPhotoFlow,
                selectedPhotoIndexFlow,
                pagerState,
                list,
                previewQuality,
                columnCount,
                photoGridItems,
                groupedPhotos,
                collapsedTransferHourKeys,
                collapsedCaptureHourKeys,
                allSelected,
                showFtp,
                subtitle,
                showPreview,
                photoCacheManager,
                cameraService,
                uploadManager,
                uploadQueueManager,
                scope,
                onPhotoClick,
                onScrollPositionChanged,
                onToggleHour,
                firstVisible,
                pageCount,
                hasError,
                isRefreshing,
                onLoadMore,
                lazyGridState,
                cameraBrand,
                importStage,
                onRefreshRatings,
                onPhotoChanged,
                onSyncStateChanged,
                onBackFromLargeImage,
                onDeletePhoto,
                onPhotoAction
            )
        }
    }
}

/**
 * Wraps the photo content in a Card and derives the selected photo and its index from flows, so
 * callers pass flows rather than snapshot values.
 */
@Composable
internal fun PhotoContentContainer(modifier: Modifier, selectedPhotoFlow: StateFlow<GridPhotoItem?>, selectedPhotoIndexFlow: StateFlow<Int>, pagerState: androidx.compose.foundation.pager.PagerState, list: List<GridPhotoItem>, previewQuality: String, columnCount: Int, photoGridItems: List<GridPhotoItem>, groupedPhotos: Map<Long, List<GridPhotoItem>>, collapsedTransferHourKeys: Set<String>, collapsedCaptureHourKeys: Set<String>, allSelected: Boolean, showFtp: Boolean, subtitle: String, showPreview: Boolean, photoCacheManager: PhotoCacheManager, cameraService: UsbCameraSession, uploadManager: PhotoUploadManager, uploadQueueManager: UploadQueueManager, scope: CoroutineScope, onPhotoClick: (GridPhotoItem, Int) -> Unit, onScrollPositionChanged: (Int, Int) -> Unit, onToggleHour: (String) -> Unit, firstVisible: Int, pageCount: Int, hasError: Boolean, isRefreshing: Boolean, onLoadMore: () -> Unit, lazyGridState: androidx.compose.foundation.lazy.grid.LazyGridState, cameraBrand: CameraBrand?, importStage: Pair<Int, Int>?, onRefreshRatings: () -> Unit, onPhotoChanged: (Int, GridPhotoItem, java.io.File?) -> Unit, onSyncStateChanged: (PhotoSyncState?) -> Unit, onBackFromLargeImage: () -> Unit, onDeletePhoto: () -> Unit, onPhotoAction: @Composable BoxScope.(Boolean) -> Unit) {
    // collectAsState subscribes while this composable is in composition and starts from the flow's
    // current value, so the first frame already shows the current selection.
    val selectedPhotoState = selectedPhotoFlow.collectAsState()
    // Reading both states' .value inside the Card content means that only new emissions of either
    // flow recompose the card.
    val selectedPhotoIndexState = selectedPhotoIndexFlow.collectAsState()
    // The container colour is fixed here rather than taken from the theme.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF5E6))
    ) {
        // Named arguments make the order irrelevant here. onPhotoAction is passed on as
        // contentSlot, and selectedPhoto is null whenever selectedPhotoFlow holds null.
        PhotoCardContent(
            cameraBrand = cameraBrand,
            photoGridItems = photoGridItems,
            importStage = importStage,
            onRefreshRatings = onRefreshRatings,
            contentSlot = onPhotoAction,
            selectedPhoto = selectedPhotoState.value,
            selectedPhotoIndex = selectedPhotoIndexState.value,
            pagerState = pagerState,
            list = list,
            previewQuality = previewQuality,
            columnCount = columnCount,
            photoCacheManager = photoCacheManager,
            cameraService = cameraService,
            uploadManager = uploadManager,
            uploadQueueManager = uploadQueueManager,
            scope = scope,
            onPhotoChanged = onPhotoChanged,
            onSyncStateChanged = onSyncStateChanged,
            groupedPhotos = groupedPhotos,
            collapsedTransferHourKeys = collapsedTransferHourKeys,
            collapsedCaptureHourKeys = collapsedCaptureHourKeys,
            allSelected = allSelected,
            showFtp = showFtp,
            subtitle = subtitle,
            showPreview = showPreview,
            onPhotoClick = onPhotoClick,
            onScrollPositionChanged = onScrollPositionChanged,
            onToggleHour = onToggleHour,
            firstVisible = firstVisible,
            pageCount = pageCount,
            hasError = hasError,
            isRefreshing = isRefreshing,
            onLoadMore = onLoadMore,
            lazyGridState = lazyGridState,
            onBackFromLargeImage = onBackFromLargeImage,
            onDeletePhoto = onDeletePhoto
        )
    }
}
