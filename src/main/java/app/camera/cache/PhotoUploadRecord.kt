/*
 * Immutable upload record: names, mark number, status, time, retries, content version and optional
 * ids.
 */
package app.camera.cache

import app.camera3.UploadStatus

data class PhotoUploadRecord(
    val filename: String,
    val originalName: String,
    val markNumber: String,
    val status: UploadStatus,
    val uploadTime: Long,
    val retryCount: Int,
    val photoId: String?,
    val contentVersion: Long,
    val recordId: String?,
    val recordKey: String?
)
