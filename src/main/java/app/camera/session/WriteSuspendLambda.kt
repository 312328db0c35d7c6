/*
 * Saves a thumbnail through the photo repository and routes Lumix capture events either into a
 * bounded in-memory queue or to the spool. writeFailed is shared across calls, so a run of spool
 * errors is reported once: the first failure logs and invokes the listener, later ones stay silent
 * until a spool call succeeds and clears the flag.
 */
package app.camera.session

import androidx.appcompat.widget.p2_2
import app.camera.cache.PhotoMetadata
import app.photos.PhotoRepository
import app.transfer3.PtpUtils
import app.camera.SuccessResult
import com.example.paimalink.util.FileLogger
import java.io.ByteArrayInputStream
import java.io.IOException
import kotlin.jvm.internal.Ref

private suspend fun PhotoRepository.writeThumbnail(
    name: String,
    metadata: PhotoMetadata,
    mimeType: String,
    buffer: SuccessResult
): Any? {
    val bytes = buffer.data
    return savePhoto(name, metadata, mimeType, bytes)
}

private suspend fun MTPImportScreenUpdater.drainSlot(
    event: LumixCapture,
    queue: ArrayDeque<LumixCapture>,
    spool: p2_2,
    writeFailed: Ref.BooleanRef
) {
    when {
        // Events go to the spool once the in-memory queue is full or the spool is already in use
        queue.size >= 64 || spool.e != null || spool.d != null -> {
            try {
                spool.c(event)
                writeFailed.element = false
                return
            } catch (e: IOException) {
                if (!writeFailed.element) {
                    FileLogger.e("Lumix", "无法暂存拍摄事件，handle=" + event.handle, e)
                    listener.invoke()
                }
                writeFailed.element = true
                return
            }
        }
        else -> {
            queue.addLast(event)
            return
        }
    }
}
