package app.camera3

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class PhotoMetadataCacheManagerTest {
    @Test
    fun savedCacheIsReadBackByTheNextScreen() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val first = PhotoMetadataCacheManager(context)
        val entry = CachedPhotoMetadata(0x1234L, "IMG_0001.JPG", 5_000_000L, 0x3801, 1_700_000_000_000L, true, 0x10001, 1_700_000_100_000L)
        first.metadataCache.put(entry.objectHandle, entry)
        first.fingerprints[0x10001] = HandleFingerprint(0x10001, 1, 0x1234L, 0x1234L, "abc", 1L)
        first.saveToDisk()

        val next = PhotoMetadataCacheManager(context)
        next.loadFromDisk()
        assertEquals(entry, next.metadataCache.get(0x1234L))
        assertEquals("abc", next.fingerprints[0x10001]?.hash)
        assertEquals(1, next.getCacheStats().memoryCacheSize)
    }
}
