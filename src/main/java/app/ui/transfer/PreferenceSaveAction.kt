/*
 * Wraps a preference write as a no-argument function object: invoking it first passes the stored
 * value to onChange, then saves it with asynchronous apply().
 */
package app.ui.transfer

import android.content.SharedPreferences
import com.example.paimalink.util.FileLogger

/**
 * 回调新值并写入一个 SharedPreferences 值。
 */
internal class PreferenceSaveAction(
    private val onChange: (String) -> Unit,
    private val value: String,
    private val preferences: SharedPreferences,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // kind 0 writes preview_image_quality and logs the change; any other kind writes
        // number_grid_layout without logging.
        when (kind) {
            PREF_KIND_PREVIEW_QUALITY -> {
                onChange(value); preferences.edit().putString("preview_image_quality", value).apply()
                FileLogger.i("CompressionSettings", "预览质量切换: $value")
            }
            else -> {
                onChange(value); preferences.edit().putString("number_grid_layout", value).apply()
            }
        }
    }

    companion object {
        private const val PREF_KIND_PREVIEW_QUALITY = 0
    }
}
