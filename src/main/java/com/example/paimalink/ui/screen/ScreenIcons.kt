package com.example.paimalink.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Icon contents of the screens' icon buttons. */
object ScreenIcons {
    // 大图信息栏的导入按钮（LargeImageInfoOverlayContent）
    @JvmField
    val importIcon: @Composable () -> Unit = { Icon(Icons.Default.Download, contentDescription = "导入", tint = Color.White) }
}
