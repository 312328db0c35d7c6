package com.example.paimalink.ftp

import androidx.test.core.app.ApplicationProvider
import app.transfer3.PhotoCacheManager
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class FtpPhotoCacheTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun receive(file: File, bytes: ByteArray, cache: PhotoCacheManager, uploaded: MutableList<String>) {
        MonitoredOutputStream(FileOutputStream(file), file, cache) { uploaded += it }.use { it.write(bytes) }
    }

    @Test
    fun receivedPhotoIsCachedAndFoundAgainWithItsMetadata() {
        val bytes = ByteArray(3000) { it.toByte() }
        val incoming = File(context.cacheDir, "DSC_0042.JPG")
        val uploaded = mutableListOf<String>()
        receive(incoming, bytes, PhotoCacheManager(context), uploaded)

        val key = uploaded.single()
        val cache = PhotoCacheManager(context)
        assertArrayEquals(bytes, cache.getCachedFile(key)!!.readBytes())
        val metadata = cache.getMetadata(key)!!
        assertEquals("DSC_0042.jpg", metadata.filename)
        assertEquals(3000L, metadata.size)

        // The same file closed again is already cached: no second new-photo callback.
        receive(incoming, bytes, cache, uploaded)
        assertEquals(1, uploaded.size)
    }
}
