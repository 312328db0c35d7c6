package app.transfer3

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import app.camera.cache.PhotoMetadata
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCacheThumbnailTest {
    private val cache = PhotoCacheManager(ApplicationProvider.getApplicationContext())

    private fun jpeg(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun cameraThumbnailIsStoredSmallAndReadBack() {
        assertTrue(cache.putThumbnail("v4_IMG_1_1", null, jpeg(800, 600)))
        // (getThumbnail's decodeFile needs java.io opened to Robolectric's native graphics)
        val stored = java.io.File(cache.directory, "v4_IMG_1_1.thumb.webp").readBytes()
        val thumb = android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.size)
        assertTrue(thumb.width <= 200 && thumb.width > thumb.height)
        assertFalse(cache.putThumbnail("v4_BAD_1", null, byteArrayOf(1, 2, 3)))
        assertNull(cache.getThumbnail("v4_BAD_1"))
        assertFalse(cache.hasPendingThumbnail("v4_IMG_1_1"))
    }

    @Test
    fun canonOriginalOfAnotherSizeIsRefused() {
        val bytes = jpeg(40, 30)
        val owner = PhotoMetadata("IMG_2.JPG", 1000L, 2000L, size = bytes.size.toLong())
        assertEquals(CanonStoreResult.SOURCE_MISMATCH, cache.storeCanonOriginal("v4_IMG_2_1", owner.copy(size = 7L), bytes))
        assertNull(cache.getCachedFile("v4_IMG_2_1"))
        assertEquals(CanonStoreResult.STORED, cache.storeCanonOriginal("v4_IMG_2_1", owner, bytes))
        assertEquals(bytes.size.toLong(), cache.getCachedFile("v4_IMG_2_1", owner.size)!!.length())
    }
}
