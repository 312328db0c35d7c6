/*
 * Handles a new value from a settings control. Depending on kind, it stores the value in the
 * Compose state, persists it to SharedPreferences under a fixed key with an asynchronous apply(),
 * and logs the change. Kinds 0 and 1 take a Boolean, and every other kind takes an Int.
 */
package com.example.paimalink.ui.screen

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.paimalink.util.FileLogger

class SettingsPrefListener(
    val prefs: SharedPreferences,
    state: MutableState<*>,
    val kind: Int
) : (Any?) -> Unit {
    /**
     * The cast lets any value be assigned. The caller must pass a state whose type matches the
     * kind.
     */
    @Suppress("UNCHECKED_CAST")
    val state = state as MutableState<Any?>

    override fun invoke(v: Any?) {
        when (kind) {
            0 -> {
                // A non-Boolean v throws here, before the state or the preferences change.
                val checked = v as Boolean
                state.value = checked
                prefs.edit().putBoolean("ask_startup_cleanup", checked).apply()
                FileLogger.i(
                    "SettingsScreen",
                    "启动时询问清理缓存: ${if (checked) "开启" else "关闭"}"
                )
            }

            1 -> {
                val checked = v as Boolean
                state.value = checked
                prefs.edit().putBoolean("star_transfer_enabled", checked).apply()
                FileLogger.i("StarTransferSetting", "标星直接传输: $checked")
            }

            else -> {
                val count = v as Int
                state.value = count
                // The inner apply() is Editor.apply called in Kotlin's apply scope, so this write
                // is asynchronous like the other branches.
                prefs.edit().apply {
                    putInt("quick_load_photo_count", count)
                    apply()
                }
                FileLogger.i("TransferActivity", "Sony MTP快速加载张数设置为: $count")
            }
        }
    }
}
