/*
 * Lays out a button's content as a 20dp icon stacked above a one-line label, centered horizontally
 * in a nested Column; the RowScope the button supplies is ignored.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * GalleryActionButton 的按钮内容 Composable lambda：图标 + 文本垂直排列。
 */
class GalleryActionButtonContent(
    val icon: androidx.compose.ui.graphics.vector.ImageVector,
    val label: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // With a null contentDescription, accessibility services skip the icon and rely on the
            // label text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            // Longer labels are cut to one line, so every button keeps the same height.
            Text(
                text = label,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
