package app.camera3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.photo.util.DataSuccess
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints
import stubs.GalleryEndpoints

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhoneGalleryManagerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    // The binding singletons outlive the test's application: drop them for the next test.
    @After fun dropSingletons() {
        BindingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BindingAccountManager.instance = null
    }

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun cloudAlbumListsDownloadsAndDeletes() {
        val cloud = GalleryEndpoints.shared()
        val gallery = cloud.addGallery("carol", "婚礼")
        val a = cloud.addPhoto(gallery, "a.jpg", byteArrayOf(1, 2, 3))
        val b = cloud.addPhoto(gallery, "b.jpg", byteArrayOf(4))
        cloud.addGallery("dave", "other")
        val bound = runBlocking { BindingManager.getInstance(context).confirmBinding(BindingEndpoints.shared().newCode("carol")) }
        assertTrue(bound.toString(), bound is DataSuccess<*>)
        val manager = PhoneGalleryManager(context)
        val listed = runBlocking { manager.refreshGallery() }
        assertTrue(listed.toString(), listed is DataSuccess<*>)
        assertEquals(listOf("婚礼"), manager.bindState.value.map { it.name })
        val urls = runBlocking { manager.fetchDownloadUrls(gallery.id, listOf(a.id)) } as PhoneDownloadUrlResult.Success
        assertEquals(listOf("a.jpg"), urls.items.map { it.fileName })
        val deleted = runBlocking { manager.deleteAll(gallery.id, listOf(b.id)) } as PhoneDeleteChunkResult.Success
        assertEquals(setOf(b.id), deleted.deletedIds)
        assertEquals(listOf(a.id), gallery.photos.map { it.id })
        val again = runBlocking { manager.deleteAll(gallery.id, listOf(a.id, b.id)) } as PhoneDeleteChunkResult.Success
        assertEquals(setOf(a.id) to 1, again.deletedIds to again.failedCount)
    }
}
