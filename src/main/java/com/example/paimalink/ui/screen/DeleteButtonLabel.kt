package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 删除按钮标签。
 */
internal val DeleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("删除", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
