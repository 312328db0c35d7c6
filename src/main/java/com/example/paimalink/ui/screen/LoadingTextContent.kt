/*
 * Holds a private ColumnScope lambda that shows a small white loading hint with compact padding.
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

/**
 * Uses 12 sp text and 12/6 dp padding, much smaller than the 28 sp cancel label.
 */
private val loadingTextContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "加载高清...",
        color = Color.White,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
