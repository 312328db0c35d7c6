package app.camera.sony

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ThumbnailCacheTest {
    @Test
    fun aSecondCallerJoinsTheLoadInFlight() = runBlocking {
        val cache = ThumbnailCache()
        val gate = CompletableDeferred<ByteArray>()
        var loads = 0
        val first = async { cache.getOrLoad("DSC0001.JPG") { loads++; gate.await() } }
        yield()
        val second = async { cache.getOrLoad("DSC0001.JPG") { loads++; byteArrayOf(9) } }
        yield()
        gate.complete(byteArrayOf(1, 2))
        assertArrayEquals(byteArrayOf(1, 2), first.await())
        assertArrayEquals(byteArrayOf(1, 2), second.await())
        assertEquals(1, loads)
    }

    @Test
    fun aBusyFailureIsRememberedAndReplayedAsBusy() = runBlocking {
        val cache = ThumbnailCache()
        runCatching { cache.getOrLoad("DSC0002.JPG") { throw SonyBusyException("busy") } }
        var loads = 0
        val replay = runCatching { cache.getOrLoad("DSC0002.JPG") { loads++; byteArrayOf(1) } }
        assertEquals(SonyBusyException::class, replay.exceptionOrNull()!!::class)
        assertEquals(0, loads)
        cache.clear()
        assertArrayEquals(byteArrayOf(1), cache.getOrLoad("DSC0002.JPG") { byteArrayOf(1) })
    }
}
