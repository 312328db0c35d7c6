package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 返回按钮标签。
 */
internal val BackButtonLabel: @Composable RowScope.() -> Unit = {
    Text("返回", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
