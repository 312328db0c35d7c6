/*
 * A flat record of one upload task: its identity, status, retries and failure details, template
 * metadata and dispatch routing.
 */
package app.camera3

/**
 * Holds plain values only. Equality and copy cover all twenty-two fields.
 */
data class UploadTaskRecord(
    val id: String,
    val filename: String,
    val markNumber: String,
    val originalName: String,
    val createdTime: Long,
    val status: UploadStatus,
    val retryCount: Int,
    val errorMessage: String?,
    val photoId: String?,
    val contentVersion: Long,
    val automaticOperationId: String?,
    val recordKey: String?,
    val compressionLevel: Int,
    val payloadSha256: String?,
    val destinationKey: String?,
    val templateId: String?,
    val templateRevision: String?,
    val templateName: String?,
    val templateFrameCount: Int?,
    val failureCode: String?,
    val dispatchState: String?,
    val reassignedTo: String?
)
