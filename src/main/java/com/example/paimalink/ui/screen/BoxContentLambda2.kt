package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// 空的占位内容，不绘制任何元素
internal val BoxContentLambda2: @Composable BoxScope.(Boolean) -> Unit = { _ -> }
