package app.camera3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class UploadSettingsTest {
    @Test
    fun usbCloudDefaultIsReadFromPrefsWithLevelClamped() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("cloud_upload_settings", 0).edit()
            .putString("default_gallery_id", "g-42").putString("default_gallery_name", "婚礼")
            .putBoolean("usb_auto_upload_to_cloud", true).putInt("compression_level", 15).commit()
        val settings = UploadSettings.getSettings(context)
        assertEquals(CloudUploadPrefs("g-42", "婚礼", true, false, 10), settings)
    }
}
