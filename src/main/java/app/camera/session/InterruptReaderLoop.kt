package app.camera.session

import android.hardware.usb.UsbEndpoint
import android.os.SystemClock
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/**
 * Reads Lumix interrupt packets from the interrupt endpoint while the session
 * stays active and on the same generation. Three zero-byte reads in a row are
 * treated as a fault.
 */
internal suspend fun CoroutineScope.interruptReaderLoop(
    endpoint: UsbEndpoint,
    camera: LumixCameraSession,
    generation: Long,
) {
    val parser = LumixStateStore(1)
    val buffer = ByteArray(endpoint.maxPacketSize)
    var emptyReads = 0
    try {
        // The loop stops on cancellation, when the session leaves ACTIVE, when the transport dies,
        // or when a newer generation replaces this one.
        while (isActive && camera.sessionOpen && !camera.isTransportDead() && generation == camera.generation) {
            val startedAt = SystemClock.elapsedRealtime()
            // Hold the shared transfer mutex only around the interrupt read.
            val read = camera.transferMutex.withLock {
                // Yields null while closing, otherwise reads with a 100 timeout.
                camera.run { if (closed) null else transport.readInterrupt(buffer, buffer.size, 100, false) }
            }
            // Only an exact zero counts toward the fault; a positive or null read resets the
            // count.
            if (read == 0) {
                emptyReads += 1
            } else {
                emptyReads = 0
            }
            if (emptyReads >= 3) {
                throw IllegalStateException("Lumix interrupt endpoint repeatedly returned zero bytes")
            }
            when {
                read != null && read > 0 -> parser.feed(buffer, read).forEach { camera.handleEvent(it) }
                // A read that came back in under 80 ms with no data waits 100 ms, so the loop does
                // not spin.
                SystemClock.elapsedRealtime() - startedAt < 80L -> delay(100)
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation is not logged as a reader fault.
        throw cancelled
    } catch (e: Exception) {
        FileLogger.e("Lumix", "Lumix interrupt reader stopped", e)
        // The callback is skipped when the session has already left ACTIVE or the transport is
        // dead.
        if (camera.sessionOpen && !camera.isTransportDead()) {
            camera.sessionLostCallback()
        }
    }
}
