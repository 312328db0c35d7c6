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
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.camera.CameraBrand
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.transfer3.PhotoCacheManager
import app.camera3.PhotoUploadManager
import app.camera3.UploadQueueManager

/**
 * 照片内容容器。
 * 包含照片网格显示、过渡动画、刷新按钮、返回按钮和删除按钮。
 *
 * @param loadState 加载状态
 * @param selectedIndexState 选中索引状态
 * @param pagerState Pager状态
 * @param items 照片项列表
 * @param title 标题
 * @param columnCount 列数
 * @param gridConfig 网格配置管理器
 * @param cameraState UsbCameraSession 实例
 * @param photoActions 照片上传管理器
 * @param sortOption 队列排序管理
 * @param coroutineScope 协程作用域
 * @param cameraBrand 相机品牌
 * @param onItemSelected 项选中内容
 * @param onItemClick 项点击回调
 * @param photos 照片列表
 * @param selectedRange 传给网格的映射表
 * @param selectedIds 选中的照片 ID 集合
 * @param pendingIds 选择集快照
 * @param busy 是否正在加载
 * @param selectionMode 是否选择模式
 * @param errorMessage 错误信息
 * @param canDelete 删除权限
 * @param onFabClick FAB 点击回调
 * @param refreshProgress 刷新进度，为空时表示未在刷新
 * @param dialogContent 对话框内容
 * @param bottomBarContent 底部栏内容
 * @param onDismiss 删除成功回调
 * @param minCount 最小数量
 * @param maxCount 最大数量
 * @param showHeader 是否显示头部
 * @param showDetails 是否显示详情
 * @param onRefresh 刷新回调
 * @param gridState LazyGrid状态
 * @param onBackClick 返回按钮点击回调
 * @param onDeleteClick 删除按钮点击回调
 * @param contentSlot 内容区域插槽
 */
@Composable
private fun PhotoContentContainer(
    loadState: State<GridPhotoItem?>,
    selectedIndexState: State<Int>,
    pagerState: PagerState,
    items: List<GridPhotoItem>,
    title: String,
    columnCount: Int,
    gridConfig: PhotoCacheManager,
    cameraState: UsbCameraSession,
    photoActions: PhotoUploadManager,
    sortOption: UploadQueueManager,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    cameraBrand: CameraBrand,
    onItemSelected: @Composable (String?, String?) -> Unit,
    onItemClick: (String) -> Unit,
    photos: List<CameraPhoto>,
    selectedRange: Map<*, *>,
    selectedIds: Set<String>,
    pendingIds: Set<String>,
    busy: Boolean,
    selectionMode: Boolean,
    errorMessage: String,
    canDelete: Boolean,
    onFabClick: () -> Unit,
    refreshProgress: Pair<Int, Int>?,
    dialogContent: @Composable () -> Unit,
    bottomBarContent: @Composable () -> Unit,
    onDismiss: (Int) -> Unit,
    minCount: Int,
    maxCount: Int,
    showHeader: Boolean,
    showDetails: Boolean,
    onRefresh: () -> Unit,
    gridState: LazyGridState,
    onBackClick: () -> Unit,
    onDeleteClick: () -> Unit,
    contentSlot: @Composable BoxScope.(Boolean) -> Unit
) {
    // Children of this Box are drawn in declaration order. The FAB, the button row and contentSlot
    // therefore sit above the grid or large image. Children without their own align() go to the
    // top-left corner.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .border(width = 2.dp, color = Color(0xFFFFCC99), shape = RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // 有加载项且选中索引有效时切换到大图
        val showLarge = loadState.value != null && selectedIndexState.value >= 0

        /**
         * 网格与大图之间的过渡动画。
         */
        Crossfade(
            targetState = showLarge,
            animationSpec = tween(150),
            label = "grid_large_transition"
        ) { isGridState ->
            PhotoUnifiedGridPager(
                pagerState = pagerState,
                items = items,
                title = title,
                columnCount = columnCount,
                gridConfig = gridConfig,
                cameraState = cameraState,
                photoActions = photoActions,
                sortOption = sortOption,
                coroutineScope = coroutineScope,
                cameraBrand = cameraBrand,
                onItemSelected = onItemSelected,
                onItemClick = onItemClick,
                photos = photos,
                selectedRange = selectedRange,
                selectedIds = selectedIds,
                pendingIds = pendingIds,
                busy = busy,
                selectionMode = selectionMode,
                errorMessage = errorMessage,
                canDelete = canDelete,
                dialogContent = dialogContent,
                bottomBarContent = bottomBarContent,
                onDismiss = onDismiss,
                minCount = minCount,
                maxCount = maxCount,
                showHeader = showHeader,
                showDetails = showDetails,
                onRefresh = onRefresh,
                gridState = gridState,
                loadState = loadState
            )
        }

        /**
         * 浮动按钮仅在未查看照片、当前相机为 尼康 且有照片时显示
         */
        if (loadState.value == null &&
            cameraBrand == CameraBrand.NIKON &&
            photos.isNotEmpty()
        ) {
            // This needs no photo to be open, a NIKON camera and at least one photo. The spinner
            // runs exactly while refreshProgress is non-null, which also satisfies
            // RefreshIndicatorContent's non-null requirement.
            FloatingActionButton(
                onClick = onFabClick,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                content = { RefreshIndicatorContent(loading = refreshProgress != null, progress = refreshProgress) }
            )
        }

        /**
         * 返回和删除按钮（查看照片时显示，覆盖在顶部）
         */
        if (loadState.value != null) {
            // The row is shown whenever loadState holds an item, even if the selected index is
            // negative. The FAB requires loadState to be null, so the row and the FAB never appear
            // together. Both buttons use 0.9 alpha so the image stays faintly visible behind them.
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
                    onClick = onBackClick,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF8800).copy(alpha = 0.9f)
                    ),
                    content = BackButtonLabel
                )

                /**
                 * 删除按钮
                 */
                Button(
                    onClick = onDeleteClick,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B6B).copy(alpha = 0.9f)
                    ),
                    content = DeleteButtonLabel
                )
            }
        }

        // This is called last, so whatever the slot draws lies on top of every other layer. It
        // receives showLarge, which is true only when an item is loaded and the selected index is
        // at least 0.
        contentSlot(showLarge)
    }
}
