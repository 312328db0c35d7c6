/*
 * Keeps the cloud upload settings in settingsState, which is filled once from the private
 * SharedPreferences file cloud_upload_settings. The fill happens on the first getPreferences or
 * getSettings call. Until then, settingsState holds defaults: no gallery, auto-upload off,
 * Wi-Fi-only off, compression 10.
 */
package app.camera3

import android.content.Context
import android.content.SharedPreferences
import androidx.core.math.MathUtils as Utils
import kotlinx.coroutines.flow.MutableStateFlow

object UploadSettings {
    val settingsState = MutableStateFlow(CloudUploadPrefs(null, null, false, false, 10))

    @Volatile
    private var prefs: SharedPreferences? = null

    fun getSettings(context: Context): CloudUploadPrefs {
        getPreferences(context)
        return settingsState.value
    }

    fun getPreferences(context: Context): SharedPreferences {
        // Double-checked locking: the volatile prefs lets later calls skip the lock, so the file
        // is loaded and settingsState set only once. Later calls never reread the file.
        return prefs ?: synchronized(this) {
            // applicationContext keeps this singleton from holding on to an Activity.
            prefs ?: context.applicationContext
                .getSharedPreferences("cloud_upload_settings", 0)
                .apply {
                    // A stored compression level outside 1 to 10 is clamped; for example, 0
                    // becomes 1 and 15 becomes 10.
                    settingsState.value = CloudUploadPrefs(
                        defaultGalleryId = getString("default_gallery_id", null),
                        defaultGalleryName = getString("default_gallery_name", null),
                        usbAutoUploadToCloud = getBoolean("usb_auto_upload_to_cloud", false),
                        wifiOnly = getBoolean("wifi_only", false),
                        compressionLevel = getInt("compression_level", 10)
                    ).let { it.copy(compressionLevel = Utils.clamp(it.compressionLevel, 1, 10)) }
                }.also { prefs = it }
        }
    }
}
