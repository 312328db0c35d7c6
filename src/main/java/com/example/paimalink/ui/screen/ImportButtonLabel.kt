/*
 * Renders a bold 13sp import label followed by the count in parentheses, so a count of 3 shows
 * (3); as a RowScope extension it only fits in row content.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class ImportButtonLabel(private val count: Int) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = "导入 (${count})",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
