package app.camera3

/** Sends one booth frame to the cloud under [frameKey]; true when the cloud accepted it. */
interface CloudUploader {
    suspend fun uploadFrame(bytes: ByteArray, frameKey: String, onProgress: ((Float) -> Unit)?): Boolean
}
