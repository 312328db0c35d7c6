package app.camera3

/** What the cloud gallery answered to one photo upload. */
sealed interface UploadResult

object UploadSuccess : UploadResult

/** HTTP 401: the phone binding is no longer valid. */
object UploadUnauthorized : UploadResult

/** A 4xx other than 401, 408 and 429: sending the same photo again will not help. */
data class UploadRejected(val code: Int) : UploadResult

/** Network errors, 408, 429 and 5xx: the upload may be retried later. */
object UploadTemporaryFailure : UploadResult

/** Uploads one photo's bytes under the given upload name. */
fun interface PhotoUploadApi {
    suspend operator fun invoke(photoData: ByteArray, uploadName: String): UploadResult
}

class PhotoUploadApiException(val code: Int, message: String) : Exception(message)

/** The outcome of one authorised cloud call: its body, or the upload result it ends the upload with. */
sealed interface CloudCall<out T>

class CallSuccess<out T>(val value: T) : CloudCall<T>

class CallFailure(val result: UploadResult) : CloudCall<Nothing>
