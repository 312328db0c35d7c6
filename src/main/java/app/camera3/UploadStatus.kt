package app.camera3

/** State of one task in the upload queue; the queue dialog branches on the declaration order. */
enum class UploadStatus { PENDING, UPLOADING, UPLOADED, FAILED }
