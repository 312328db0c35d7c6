/*
 * Uploads a queued photo through the injected PhotoUploadApi and maps each result to a normal
 * return or an exception. Before sending, it rebuilds the upload name from the parsed queue
 * filename. The extension is corrected to match the JPEG, PNG or HEIF signature found in the
 * bytes, and a two-digit copy count is appended.
 */
package app.camera3

import java.io.IOException
import app.photo.util.PhoneUploadName
import photo.parsePhoneUploadName

class PhotoUploader(
    private val uploadApi: PhotoUploadApi
) : UploadTransport {

    /**
     * Unauthorized and rejected results throw PhotoUploadApiException carrying the HTTP code, with
     * 401 for unauthorized. A temporary failure throws a plain IOException instead.
     */
    override suspend fun uploadPhoto(photoData: ByteArray, queueFilename: String) {
        val parsed = parsePhoneUploadName(queueFilename)
        val requestUploadName = buildPhotoUploadName(parsed, photoData)
        val result = uploadApi(photoData, requestUploadName)
        when (result) {
            UploadSuccess -> Unit
            UploadUnauthorized -> throw PhotoUploadApiException(401, "手机绑定已失效")
            is UploadRejected -> throw PhotoUploadApiException(result.code, "云相册拒绝上传: HTTP ${result.code}")
            UploadTemporaryFailure -> throw IOException("云相册上传暂时失败")
        }
    }

    private fun buildPhotoUploadName(parsed: PhoneUploadName, photoData: ByteArray): String {
        val originalName = parsed.originalName
        // 按文件头识别实际格式
        val effectiveExt = when {
            photoData.getOrNull(0)?.toInt()?.and(0xFF) == 0xFF &&
                photoData.getOrNull(1)?.toInt()?.and(0xFF) == 0xD8 -> "jpg"
            photoData.getOrNull(0)?.toInt()?.and(0xFF) == 0x89 &&
                photoData.getOrNull(1)?.toInt()?.and(0xFF) == 0x50 &&
                photoData.getOrNull(2)?.toInt()?.and(0xFF) == 0x4E &&
                photoData.getOrNull(3)?.toInt()?.and(0xFF) == 0x47 -> "png"
            // An ISO BMFF file has "ftyp" at bytes 4 to 7 and its major brand at bytes 8 to 11.
            // The size check keeps both String reads in range. Only brands in HEIF_BRANDS count as
            // heic; any other brand leaves the format unknown.
            photoData.size >= 12 && String(photoData, 4, 4, Charsets.US_ASCII) == "ftyp" ->
                if (String(photoData, 8, 4, Charsets.US_ASCII) in HEIF_BRANDS) "heic" else null
            else -> null
        }
        val diskExt = originalName.substringAfterLast('.', "").lowercase()
        // Example: IMG.jpeg with JPEG bytes stays IMG.jpeg. IMG.png with JPEG bytes becomes
        // IMG.jpg. IMG with no extension and unknown bytes becomes IMG.jpg. Any name that has an
        // extension is kept when the bytes are unrecognised.
        val shouldKeepOriginalName = if (diskExt.isEmpty()) {
            false
        } else if (effectiveExt == null) {
            true
        } else {
            when (effectiveExt) {
                "jpg" -> diskExt == "jpg" || diskExt == "jpeg"
                "heic" -> diskExt == "heic" || diskExt == "heif" || diskExt == "hif"
                else -> diskExt == effectiveExt
            }
        }
        val filename = if (shouldKeepOriginalName) {
            originalName
        } else if (diskExt.isEmpty()) {
            // 无法识别格式且没有扩展名时默认使用 jpg
            "$originalName.${effectiveExt ?: "jpg"}"
        } else {
            "${originalName.substringBeforeLast('.', originalName)}.${effectiveExt}"
        }
        // The suffix is five underscores, then requestedCopies padded to two digits; for example,
        // IMG.jpg with 3 copies gives IMG.jpg_____03.
        return filename + String.format("_____%02d", parsed.requestedCopies)
    }

    companion object {
        // ISO BMFF brand 白名单（miaf 等非 HEIF 不匹配）
        private val HEIF_BRANDS = setOf(
            "heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1"
        )
    }
}
