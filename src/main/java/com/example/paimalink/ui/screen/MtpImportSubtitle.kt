/*
 * Draws a two-line header stacked from the top-left. The first line is a fixed bold 18sp title and
 * the second is a smaller subtitle from the caller. Each line is clipped to a single line with an
 * ellipsis.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * MTP导入标题的副标题区域。
 * 显示主标题和副标题文本。
 *
 * @param subtitle 副标题文本
 */
@Composable
fun MtpImportSubtitle(subtitle: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "从相机导入照片",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The subtitle uses the theme's onSurface color at 70% alpha so it reads as secondary to
        // the title, and long text is cut to one line rather than wrapping.
        Text(
            text = subtitle,
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
