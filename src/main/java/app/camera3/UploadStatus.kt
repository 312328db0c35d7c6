package app.camera3

/**
 * State of one queued task (the first four; the queue dialog branches on their order) and of one
 * stored upload record, which is NOT_UPLOADED while it waits for the PC.
 */
enum class UploadStatus { PENDING, UPLOADING, UPLOADED, FAILED, NOT_UPLOADED }
