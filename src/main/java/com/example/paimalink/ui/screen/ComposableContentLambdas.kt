package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Bodies of the shared composable singletons in ComposableSingletons and SettingsComposables. */
object ComposableContentLambdas {
    // 解绑确认按钮的文字（SettingsButtonsLambda）
    @JvmField
    val singletonsLambda3Content: @Composable RowScope.() -> Unit = { Text("\u786e\u8ba4\u89e3\u7ed1") }

    // 启动清理提示的取消按钮文字（TextButtonContent，本次保留缓存）
    @JvmField
    val dismissButtonContent: @Composable RowScope.() -> Unit = { Text("\u672c\u6b21\u4fdd\u7559") }

    // No line reads the singletons below; their bodies were lost and draw nothing.
    @JvmField
    val singletonsLambda4Content: @Composable RowScope.() -> Unit = {}

    @JvmField
    val settingsLambda1Content: @Composable RowScope.() -> Unit = {}

    @JvmField
    val settingsLambda2Content: @Composable RowScope.() -> Unit = {}

    @JvmField
    val settingsLambda4Content: @Composable RowScope.() -> Unit = {}
}

/** Labels of the settings screen's text buttons. */
object SettingsScreenLambdas {
    // 清空绑定对话框的取消按钮（ActionCallback 2）
    @JvmField
    val textButtonContent: @Composable RowScope.() -> Unit = { Text("\u53d6\u6d88") }
}

/** The scanner and holder singletons of ScreenComposables, ComposableLambdas and ComposableLambdaHolder; no line reads them and their bodies were lost. */
object SessionRetryAction {
    @JvmField
    val CONTENT: @Composable () -> Unit = {}

    @JvmField
    val scanner: @Composable () -> Unit = {}

    @JvmField
    val scannerOverlay: @Composable () -> Unit = {}

    @JvmField
    val HOLDER_CONTENT: @Composable () -> Unit = {}
}
