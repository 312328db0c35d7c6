/*
 * Scrolls the grid back to item 0 when a newer photo appears at the front of the list. The
 * previous count and front timestamp are kept in caller-owned states, so they survive effect
 * restarts.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import app.camera.cache.GridPhotoItem
import com.example.paimalink.util.FileLogger

/**
 * 自动滚动到新照片的 LaunchedEffect 逻辑
 */
@Composable
fun PhotoGridAutoScroll(
    autoScrollEnabled: Boolean,
    items: List<GridPhotoItem>,
    gridState: LazyGridState,
    lastCountState: MutableIntState,
    lastTimestampState: MutableLongState
) {
    // 自动滚动：当有新照片添加时，滚动到最新位置
    LaunchedEffect(autoScrollEnabled, items.size) {
        // The effect restarts only when autoScrollEnabled or items.size changes. While auto-scroll
        // is disabled or the list is empty, the remembered values are not updated.
        if (autoScrollEnabled && items.isNotEmpty()) {
            // 检查是否有新照片：比较最新照片的时间戳（没有拍摄时间时使用下载时间）
            val currentCount = items.size
            // items.first() is taken as the newest photo; a captureDate of 0 or less falls back to
            // downloadTime.
            val latestTimestamp = items.first().let { 
                if (it.captureDate > 0L) it.captureDate else it.downloadTime
            }

            // 如果照片数量增加了，且最新照片的时间更新了（首次加载除外），触发滚动
            if (currentCount > lastCountState.intValue &&
                latestTimestamp > lastTimestampState.longValue &&
                lastCountState.intValue > 0) {

                // This is reached, for example, when the count goes from 10 to 12 and the front
                // timestamp from 1000 to 1500. On first load the stored count is 0, so nothing
                // scrolls.
                FileLogger.i("PhotoGridScreen", "📍 检测到新照片添加，自动滚动到顶部")
                FileLogger.i("PhotoGridScreen", "  照片数: ${lastCountState.intValue} -> $currentCount")

                // 滚动到顶部（第0个元素）
                gridState.scrollToItem(0)

                FileLogger.i("PhotoGridScreen", "  已滚动到顶部")
            }

            // 更新状态
            lastCountState.intValue = currentCount
            // Both values update even without a scroll. For example, a later drop from 12 to 11
            // photos just stores 11 and the new front timestamp.
            lastTimestampState.longValue = latestTimestamp
        }
    }
}
