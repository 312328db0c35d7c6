package com.example.paimalink

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.camera3.BindingAccountManager
import app.camera3.BindingManager
import app.camera3.UploadSettings
import app.photo.util.DataSuccess
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints
import stubs.GalleryEndpoints
import stubs.SubscriptionSource
import transfer.TransferViewModel

/** The transfer screen with a cloud gallery as its destination (a bound phone, the stand-in cloud). */
@RunWith(RobolectricTestRunner::class)
class CloudDestinationTest {
    // Each test's screens recompose on its own main looper, and their effects run on the main thread as on a phone.
    @Before fun freshUi() = ScreenReader.freshUiDispatcher()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    // The binding, subscription and upload-settings singletons outlive the test's application.
    @After fun dropSingletons() {
        SubscriptionSource.setPro(false)
        BindingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BindingAccountManager.instance = null
        UploadSettings::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(UploadSettings, null)
    }

    private fun boundGallery(account: String): GalleryEndpoints.Gallery {
        AndroidKeyStoreStandIn.install()
        val cloud = GalleryEndpoints.shared()
        assertTrue(runBlocking { BindingManager.getInstance(context).confirmBinding(BindingEndpoints.shared().newCode(account)) } is DataSuccess<*>)
        return cloud.addGallery(account, "婚礼")
    }

    private fun open(gallery: GalleryEndpoints.Gallery): TransferActivity {
        val intent = Intent(context, TransferActivity::class.java).putExtra("SERVER_IP", "127.0.0.1")
            .putExtra("TRANSFER_DEST", "cloud").putExtra("CLOUD_GALLERY_ID", gallery.id).putExtra("CLOUD_GALLERY_NAME", gallery.name)
        return Robolectric.buildActivity(TransferActivity::class.java, intent).setup().get().also { ScreenReader.idle(Duration.ofSeconds(1)) }
    }

    private fun viewModel(activity: TransferActivity) = ViewModelProvider(activity)[TransferViewModel::class.java]

    private fun waitFor(what: () -> Boolean) = ScreenReader.waitFor("the screen's next state", 20_000, what)

    /** The panel's last tab dot (with a PC: tab 6, cloud upload), then the panel. */
    private fun openCloudUploadTab() {
        val dots = ScreenReader.nodes().filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.size.width in 1..12 && it.size.height in 1..12
        }
        dots.maxBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { "默认上传相册" in ScreenReader.texts() }
    }

    private fun switches() = ScreenReader.nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }

    @Test
    fun settingsTab_keepsTheDefaultGalleryAutoUploadAndWifiOnly() {
        val gallery = boundGallery("ida")
        // A cloud destination (Pro, set by the test): the panel's tabs are 1..6, the last one the cloud upload settings.
        SubscriptionSource.setPro(true)
        val cloudIntent = Intent(context, TransferActivity::class.java).putExtra("TRANSFER_DEST", "cloud").putExtra("CLOUD_GALLERY_ID", gallery.id)
        val first = Robolectric.buildActivity(TransferActivity::class.java, cloudIntent).setup()
        openCloudUploadTab()
        ScreenReader.click("默认上传相册")
        waitFor { gallery.id in ScreenReader.texts() }
        ScreenReader.click(gallery.id)
        waitFor { "选择相册" !in ScreenReader.texts() && "婚礼" in ScreenReader.texts() }
        switches().forEach { it.config[SemanticsActions.OnClick].action!!.invoke() }
        ScreenReader.idle()
        first.pause().stop().destroy()
        ScreenReader.idle()

        // Opened again, the tab shows what was chosen.
        UploadSettings::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(UploadSettings, null)
        val again = Robolectric.buildActivity(TransferActivity::class.java, cloudIntent).setup().get()
        openCloudUploadTab()
        assertTrue(ScreenReader.texts().toString(), "婚礼" in ScreenReader.texts())
        assertEquals(listOf(ToggleableState.On, ToggleableState.On), switches().map { it.config[SemanticsProperties.ToggleableState] })
        val settings = UploadSettings.getSettings(context)
        assertEquals(gallery.id, settings.defaultGalleryId)
        assertTrue(settings.usbAutoUploadToCloud && settings.wifiOnly)
        again.finish()
    }

    @Test
    fun notPro_theCloudRequestFallsBackToThePc() {
        val activity = open(boundGallery("gus"))
        assertEquals("127.0.0.1", viewModel(activity).pcConnection?.serverAddress)
        assertNull(viewModel(activity).cloudVerifier)
        activity.finish()
    }

    @Test
    fun pro_aCameraPhotoLandsInTheCloudGallery() {
        val gallery = boundGallery("hana")
        SubscriptionSource.setPro(true)
        val activity = open(gallery)
        val model = viewModel(activity)
        assertNotNull(model.cloudVerifier)
        // The phone is on Wi-Fi.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi) }
        // A camera photo is queued the way the camera's auto transfer queues it.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        runBlocking { model.uploadQueue.enqueue(jpeg, "IMG_0001_____01", "01", "IMG_0001", 10, recordKey = null) }
        val until = System.currentTimeMillis() + 15_000
        while (gallery.photos.isEmpty() && System.currentTimeMillis() < until) { ScreenReader.idle(Duration.ofMillis(200)); Thread.sleep(50) }
        val photo = gallery.photos.single()
        assertEquals("IMG_0001.jpg", photo.fileName)
        assertEquals(1, photo.copies)
        assertArrayEquals(jpeg, photo.bytes)
        activity.finish()
    }
}
