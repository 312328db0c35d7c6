package app.camera3

import app.camera.cache.GridPhotoItem

/**
 * The replay record of the last photo read from the Sony buffer: display name, first store time,
 * device, version token, the grid item and the SHA-256 (32 bytes) of its data.
 */
class BufferCard(
    val displayName: String,
    val firstStoredAtEpochMillis: Long,
    val deviceId: String,
    val newVersionToken: Long,
    val item: GridPhotoItem,
    val sha256: ByteArray,
)
