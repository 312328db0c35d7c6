package com.example.paimalink.ui.screen

import androidx.test.core.app.ApplicationProvider
import app.camera.cache.CacheFileNames
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.transfer3.PhotoCacheManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class PhotoNoPrintUpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val captured = 1_700_000_000_000L
    private val photo = CurrentPhoto(null, "IMG_0001.JPG", 5L, null, captured, null)
    private val item = GridPhotoItem(5L, "IMG_0001.JPG", captureDate = captured)
    private val metadata = PhotoMetadata("IMG_0001.JPG", captured, captured, objectHandle = 5L, size = 4L)
    private val key = CacheFileNames.cacheFileName("IMG_0001.JPG", captured)

    private fun mark(doNotPrint: Boolean, meta: PhotoMetadata = metadata) = runBlocking {
        PhotoNoPrintUpdater(PhotoCacheManager(context), photo, item, doNotPrint, meta).invoke(this)
    }

    @Test
    fun doNotPrintIsWrittenToTheMetaFileAndReadBack() {
        val source = File(context.cacheDir, "src.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        PhotoCacheManager(context).addToCache(source, key) { metadata }

        assertEquals(true, mark(true))
        assertEquals(true, PhotoCacheManager(context).getMetadata(key)!!.doNotPrint)
        assertEquals(true, mark(false))
        assertEquals(false, PhotoCacheManager(context).getMetadata(key)!!.doNotPrint)
    }

    @Test
    fun metaFileOfAnotherPhotoIsLeftAlone() {
        val source = File(context.cacheDir, "src.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        PhotoCacheManager(context).addToCache(source, key) { metadata.copy(objectHandle = 9L) }

        assertEquals(false, mark(true))
        assertEquals(false, PhotoCacheManager(context).getMetadata(key)!!.doNotPrint)
    }
}
