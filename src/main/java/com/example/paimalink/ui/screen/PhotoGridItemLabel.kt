/*
 * Draws a grid cell's caption from the item's photoInfo filename as tiny white text inside a
 * column.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 文件名标签 */
@Composable
internal fun ColumnScope.PhotoGridItemLabel(item: PhotoGridItemWithBitmap) {
    // maxLines = 1 keeps a long filename on a single line, so the caption height stays the same
    // for every cell.
    Text(
        item.photoInfo.filename,
        color = Color.White,
        fontSize = 9.sp,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
    )
}
