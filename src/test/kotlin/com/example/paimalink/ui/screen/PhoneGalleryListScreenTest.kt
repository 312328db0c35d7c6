package com.example.paimalink.ui.screen

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import app.camera3.BindingAccountManager
import app.camera3.BindingManager
import app.camera3.PhoneGalleryManager
import app.photo.util.DataSuccess
import com.example.paimalink.ScreenReader
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints
import stubs.GalleryEndpoints

/** The phone gallery list syncs the bound account's galleries on entry and hands a gallery to its actions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhoneGalleryListScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun dropSingletons() {
        BindingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BindingAccountManager.instance = null
    }

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < until) { compose.mainClock.advanceTimeBy(200); ScreenReader.idle(Duration.ofMillis(200)); Thread.sleep(50) }
    }

    @Test
    fun listsTheAccountsGalleriesAndOpensOne() {
        AndroidKeyStoreStandIn.install()
        val cloud = GalleryEndpoints.shared()
        assertTrue(runBlocking { BindingManager.getInstance(context).confirmBinding(BindingEndpoints.shared().newCode("kim")) } is DataSuccess<*>)
        val gallery = cloud.addGallery("kim", "旅行")
        cloud.addPhoto(gallery, "IMG_1.JPG", byteArrayOf(1, 2))
        cloud.addGallery("lee", "别人的")
        val manager = PhoneGalleryManager(context)
        val managed = mutableListOf<String>()
        var synced = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            PhoneGalleryListScreen(manager, { managed += it.id }, {}, {}, {}, { synced++ }, {})
        }
        waitFor { synced == 1 && "旅行 (1)" in ScreenReader.texts() }
        assertEquals(ScreenReader.texts().toString(), 1, ScreenReader.texts().count { it == "旅行 (1)" })
        assertTrue(ScreenReader.texts().toString(), "别人的 (0)" !in ScreenReader.texts())
        ScreenReader.click("照片管理")
        assertEquals(listOf(gallery.id), managed)
    }
}
