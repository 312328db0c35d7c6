/*
 * Acts as a one-argument callback that, depending on settingKind, casts the new value, forwards it
 * to onValueChanged and then saves it under a fixed SharedPreferences key. Kinds 0 to 3 each own
 * one key. Any other kind, including a negative one, falls to the quick-load photo count.
 */
package app.ui.transfer

import android.content.SharedPreferences
import com.example.paimalink.util.FileLogger

/**
 * 设置变化监听器，处理各种设置项的变化并持久化
 */
class SettingsChangeListener(
    private val onValueChanged: (Any) -> Unit,
    private val prefs: SharedPreferences,
    private val settingKind: Int
) : Function1<Any, Unit> {

    /**
     * The value's type must match the kind: Float for 0, Boolean for 1 to 3 and Int otherwise. A
     * mismatch throws ClassCastException before the callback or the save runs.
     */
    override fun invoke(value: Any) {
        when (settingKind) {
            0 -> {
                // 压缩程度
                val level = (value as Float).toInt()
                onValueChanged(level)
                prefs.edit().putInt("transfer_compression_level", level).apply()
            }
            1 -> {
                // 停留大图
                val stay = value as Boolean
                onValueChanged(stay)
                prefs.edit().putBoolean("stay_in_large_image_mode", stay).apply()
            }
            2 -> {
                // 自动换图
                val autoNext = value as Boolean
                onValueChanged(autoNext)
                prefs.edit().putBoolean("auto_next_photo", autoNext).apply()
            }
            3 -> {
                // 全自动传输
                val autoTransfer = value as Boolean
                onValueChanged(autoTransfer)
                prefs.edit().putBoolean("auto_transfer_enabled", autoTransfer).apply()
                FileLogger.i("SettingsPanelHost", "全自动传输: $autoTransfer")
            }
            else -> {
                // 快速加载张数（默认分支）
                val count = value as Int
                onValueChanged(count)
                val editor = prefs.edit()
                editor.putInt("quick_load_photo_count", count)
                editor.apply()
                FileLogger.i("TransferActivity", "快速加载张数设置为: $count")
            }
        }
    }
}
