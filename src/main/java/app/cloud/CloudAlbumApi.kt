package app.cloud

import android.content.Context
import app.camera.cache.PhoneUploadActionRequest
import app.camera.cache.PhoneUploadPrepareRequest
import app.camera3.CallFailure
import app.camera3.CallSuccess
import app.camera3.CloudCall
import app.camera3.UploadRejected
import app.camera3.UploadTemporaryFailure
import app.camera3.UploadUnauthorized
import app.network.NetworkHolder
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import java.io.IOException
import java.net.URLConnection

/**
 * The cloud gallery's phone-upload calls for one gallery: prepare (`uploads:prepare`, answered with
 * `upload_id`, `upload_url` and the `form_fields` to post with the file), the form post to storage,
 * and `uploads/{id}:complete`. [appendSequence] says whether the copy count goes with the request.
 */
class CloudAlbumApi(
    context: Context,
    private val galleryId: String,
    val appendSequence: Boolean,
) {
    val keyPrefix: String = "phone/$galleryId"

    // Set by the last form post, read by the complete call that follows it.
    private val storageClient = OkHttpClient()

    @Volatile
    private var uploadId: String? = null

    suspend fun requestUploadPolicy(objectKey: String, fileName: String, size: Long, sequence: Int?): Response<Any> =
        NetworkHolder.galleryApi().preparePhoneUpload(
            galleryId,
            PhoneUploadPrepareRequest(objectKey, fileName, size, URLConnection.guessContentTypeFromName(fileName), sequence)
        ) as Response<Any>

    /** Posts the file with the prepared form fields; returns the storage's HTTP status. */
    suspend fun postForm(policy: Map<*, *>, bytes: ByteArray): Int = withContext(Dispatchers.IO) {
        uploadId = policy["upload_id"]?.toString()
        val url = policy["upload_url"]?.toString() ?: return@withContext 400
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        (policy["form_fields"] as? Map<*, *>)?.forEach { (k, v) -> form.addFormDataPart(k.toString(), v.toString()) }
        form.addFormDataPart("file", uploadId ?: "file", bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull()))
        try {
            storageClient.newCall(Request.Builder().url(url).post(form.build()).build()).execute().use { it.code }
        } catch (e: IOException) {
            FileLogger.w("GalleryUploadManager", "OSS 表单上传网络错误: ${e.message}")
            599
        }
    }

    suspend fun confirmUpload(): Response<Any> =
        NetworkHolder.galleryApi().completePhoneUpload(uploadId ?: "", PhoneUploadActionRequest()) as Response<Any>

    /** Runs one cloud call and sorts its answer the way the upload results are sorted. */
    suspend fun call(block: suspend () -> Response<Any>): CloudCall<Map<*, *>> {
        val response = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w("GalleryUploadManager", "云相册请求失败: ${e.message}")
            return CallFailure(UploadTemporaryFailure)
        }
        val code = response.code()
        return when {
            response.isSuccessful -> CallSuccess(response.body() as? Map<*, *> ?: emptyMap<Any, Any>())
            code == 401 -> CallFailure(UploadUnauthorized)
            code in 400..499 && code != 408 && code != 429 -> CallFailure(UploadRejected(code))
            else -> CallFailure(UploadTemporaryFailure)
        }
    }
}
