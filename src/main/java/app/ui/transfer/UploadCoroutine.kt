/*
 * Uploads one captured photo through the upload queue and returns the new upload id. It derives a
 * source key from the photo's identity, hands the payload and metadata to uploadPhoto, and raises
 * completedFlag once that returns.
 */
package app.ui.transfer

import app.camera.UsbCameraSession
import app.camera.cache.CurrentPhoto
import app.camera3.UploadQueue
import kotlin.jvm.internal.Ref

internal class UploadCoroutine(
    private val deviceInfo: CurrentPhoto,
    private val client: UsbCameraSession,
    private val payload: ByteArray,
    private val mode: String,
    private val timestamp: UploadQueue,
    private val sourceType: String,
    private val folder: String,
    private val nominationMode: Int,
    private val service: String,
    private val eventId: Long,
    private val completedFlag: Ref.BooleanRef
) {
    suspend fun run(): String {
        val info = deviceInfo.identity
        val deviceId = deviceInfo.connectionToken
        // Lumix card and RAM sources are keyed by the camera's own content id.
        val resolvedSourceKey = when {
            info?.sourceKind == "lumix-card" || info?.sourceKind == "lumix-ram" -> {
                // For these two source kinds the client resolves a storage id, and the key becomes
                // that id with a fixed prefix.
                val contentId = client.resolveStorageId(info, deviceId, deviceInfo.objectHandle, payload)
                "lumix-content:$contentId"
            }
            else -> mode
        }
        val photoId = info?.photoId
        // A missing identity or version becomes 0.
        val contentVersion = info?.contentVersion ?: 0L
        val uploadId = timestamp.uploadPhoto(payload, sourceType, folder, deviceId, nominationMode, false, photoId, contentVersion, resolvedSourceKey, service, eventId, null)
        // Set only after uploadPhoto returns normally, so a thrown error leaves the flag false.
        completedFlag.element = true
        return uploadId
    }
}
