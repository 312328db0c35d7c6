/*
 * Holds a private ColumnScope lambda that draws the cancel label as large bold white text with
 * wide padding.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Typed with a ColumnScope receiver, so it can only be invoked inside a column-style content
 * scope.
 */
private val cancelLabelContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "不打",
        color = Color.White,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 36.dp, vertical = 16.dp)
    )
}
