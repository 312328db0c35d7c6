/*
 * Shows either a small determinate circular progress ring built from a (current, total) pair, or a
 * plain refresh icon when nothing is loading.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 刷新按钮的指示器内容。
 * 显示加载进度或刷新图标。
 *
 * @param loading 是否正在加载
 * @param progress 进度（当前值, 总数），加载时不为空
 */
@Composable
internal fun RefreshIndicatorContent(
    loading: Boolean,
    progress: Pair<Int, Int>?
) {
    if (loading) {
        // progress must be non-null whenever loading is true, otherwise the !! throws. The
        // fraction is current / total, so (3, 12) gives 0.25. A total of 0 produces an infinite or
        // NaN fraction rather than an exception.
        val (current, total) = progress!!
        // 计算进度比例
        val progressFraction = remember(total, current) {
            { current.toFloat() / total }
        }

        CircularProgressIndicator(
            progress = progressFraction,
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "刷新评级"
        )
    }
}
