/*
 * Polls a camera session until exactly one new downloadable JPEG appears after a capture. Each
 * round compares the session's storage-to-handles map with the snapshot taken before. Any change
 * that is not a plain addition ends the wait with null, as does a session that is no longer
 * current. The candidate found in each round is kept in resultBox, and a match is returned only
 * when two consecutive rounds find the same one.
 */
package app.camera4

import app.camera.PhotoInfo
import app.helpers.CommonUtils
import app.transfer3.PtpUtils
import app.camera.session.LumixCameraSession
import app.camera.session.CollectEventCodesSuspend
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class FrameMatcher(
    private val session: LumixCameraSession,
    private val initialEvents: Map<Int, Set<Long>>,
    private val resultBox: Ref.ObjectRef<PhotoInfo?>,
    private val nodeProvider: () -> Any?,
    private val minimumRevision: Long,
) {
    // Polls until the same single new JPEG is found on two consecutive rounds.
    suspend fun match(): Pair<PhotoInfo, Map<Int, Set<Long>>>? {
        while (true) {
            // Checked at the start of every round, so a replaced or outdated session stops the
            // polling.
            if (!CommonUtils.isSessionCurrent(nodeProvider, session, minimumRevision)) return null

            delay(250)
            val current = session.runSerialized { CollectEventCodesSuspend(session)() } ?: return null
            if (initialEvents.keys != current.keys) return null
            val handles = mutableListOf<PhotoInfo>()
            var complete = true
            for ((storage, newHandles) in current) {
                val oldHandles = initialEvents.getValue(storage)
                // Handles may only be added; a vanished handle means the storage changed in some
                // other way.
                if (!newHandles.containsAll(oldHandles)) return null
                for (handle in newHandles - oldHandles) {
                    // The session's ObjectInfo as a PhotoInfo (no capture date or thumbnail).
                    val info = session.fetchObjectInfoAsync(handle)?.let {
                        PhotoInfo(it.handle, it.name, it.size, 0L, null, format = it.formatCode, storageId = it.storageId)
                    }
                    // An object whose info could not be read blocks a result for this round, but
                    // it does not end the polling.
                    if (info == null) complete = false
                    else {
                        if (info.storageId != storage || info.objectHandle != handle) return null
                        if (!info.isRawImage) handles.add(info)
                    }
                }
            }
            val jpegs = handles.filter { PtpUtils.isDownloadableJpeg(it) }
            if (jpegs.size > 1) return null

            val result = jpegs.singleOrNull()?.takeIf { complete && it.size > 0 }
            if (result != null && handles.any { it != result && !CommonUtils.isSameHost(it, result) }) return null

            // For example, round one finds JPEG A and stores it, and round two finds A again and
            // returns it with the current map. A round with no result stores null and so resets
            // the box.
            if (result != null && result == resultBox.element) return result to current
            resultBox.element = result
        }
    }
}
