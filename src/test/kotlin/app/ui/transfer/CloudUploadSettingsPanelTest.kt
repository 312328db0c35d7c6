package app.ui.transfer

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.photo.util.DataSuccess
import app.camera3.BindingAccountManager
import app.camera3.BindingManager
import app.camera3.UploadSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints
import stubs.GalleryEndpoints

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudUploadSettingsPanelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    // The binding and upload-settings singletons outlive the test's application: drop them for the next test.
    @After fun dropSingletons() {
        BindingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BindingAccountManager.instance = null
        // UploadSettings keeps the prefs it loaded: drop them so the next test loads its own.
        UploadSettings::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(UploadSettings, null)
    }

    @Test
    fun defaultGalleryPickedFromTheBoundAccountIsKept() {
        AndroidKeyStoreStandIn.install()
        val cloud = GalleryEndpoints.shared()
        val gallery = cloud.addGallery("fay", "婚礼")
        assertTrue(runBlocking { BindingManager.getInstance(context).confirmBinding(BindingEndpoints.shared().newCode("fay")) } is DataSuccess<*>)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CloudUploadSettingsPanel() }
        compose.onNodeWithText("默认上传相册").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText(gallery.id)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(gallery.id).performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("选择相册")).fetchSemanticsNodes().isEmpty() }
        val prefs = activity.getSharedPreferences("cloud_upload_settings", 0)
        compose.waitUntil(3000) { prefs.getString("default_gallery_name", null) != null }
        assertEquals(gallery.id, prefs.getString("default_gallery_id", null))
        assertEquals("婚礼", prefs.getString("default_gallery_name", null))
        compose.onNodeWithText("婚礼").assertExists()
    }
}
