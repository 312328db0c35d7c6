/*
 * Supplies a RowScope content lambda that stacks a bold title over a smaller, dimmed caption, with
 * both centred in one column.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val ImportModeButtonContent: @Composable RowScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "从存储卡导入",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The caption is 11sp and white at 80% alpha, so it stays visually secondary to the 15sp
        // bold title above it.
        Text(
            text = "直接导入全部照片",
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 11.sp
        )
    }
}
