/*
 * Shows a startup cleanup dialog when the caller enables it and a stored preference flag is set.
 * Dismissing the dialog hides it and logs the choice, but dismissal is ignored while cleaning is
 * true. Confirming reports the current selection to the caller as 1 or 0.
 */
package com.example.paimalink.ui.screen

import android.content.SharedPreferences
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.paimalink.util.FileLogger

/**
 * 启动清理询问对话框。
 *
 * @param enabled 是否允许在本次启动时询问
 * @param appPrefs 应用偏好设置实例
 * @param cleaning 是否正在清理，清理中不可关闭对话框
 * @param selected 确认时是否选中
 * @param onChoice 用户选择回调，选中时为 1，否则为 0
 */
@Composable
fun StartupCleanupPrompt(
    enabled: Boolean,
    appPrefs: SharedPreferences,
    cleaning: Boolean,
    selected: Boolean,
    onChoice: (Int) -> Unit
) {
    // The flag is read only once into remembered state. Later changes to enabled or to the stored
    // preference therefore neither open nor close the dialog, and a missing key counts as false.
    val showPrompt = remember { mutableStateOf(enabled && appPrefs.getBoolean("ask_startup_cleanup", false)) }

    if (showPrompt.value) {
        // Only dismissal clears showPrompt; the confirm button just calls onChoice and leaves the
        // dialog showing.
        AlertDialog(
            onDismissRequest = {
                if (!cleaning) {
                    FileLogger.i("StartupCleanupPrompt", "用户关闭启动清理询问，本次保留数据")
                    showPrompt.value = false
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { onChoice(if (selected) 1 else 0) },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFCF1322))
                ) {
                    Text("立即清理", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        )
    }
}
