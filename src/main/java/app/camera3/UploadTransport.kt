package app.camera3

/** Where a queued photo goes instead of the LAN PC (the cloud gallery's [PhotoUploader]); throws on failure. */
interface UploadTransport {
    suspend fun uploadPhoto(photoData: ByteArray, queueFilename: String)
}
