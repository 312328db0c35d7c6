package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The binding-status badge's text, white on the badge colour the card picks from [bound]. */
class BindStatusBadgeContent(private val bound: State<Boolean>) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (bound.value) "已绑定" else "未绑定",
            color = Color.White,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
