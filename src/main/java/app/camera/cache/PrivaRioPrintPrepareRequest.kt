/*
 * Gson request body that describes a rendered print image before it is uploaded: its byte size,
 * SHA-256, pixel size and copy count.
 */
package app.camera.cache

import com.google.gson.annotations.SerializedName

/**
 * The file name and content type default to a JPEG file name and image/jpeg, while the layout and
 * template fields may be null.
 */
data class PrivaRioPrintPrepareRequest(
    @SerializedName("client_print_job_id") val clientPrintJobId: String,
    @SerializedName("preset_id") val presetId: String,
    @SerializedName("original_name") val originalName: String = "privario.jpg",
    @SerializedName("size") val size: Long,
    @SerializedName("content_type") val contentType: String = "image/jpeg",
    @SerializedName("rendered_sha256") val renderedSha256: String,
    @SerializedName("rendered_width") val renderedWidth: Int,
    @SerializedName("rendered_height") val renderedHeight: Int,
    @SerializedName("layout") val layout: String?,
    @SerializedName("template_id") val templateId: String?,
    @SerializedName("template_revision") val templateRevision: Int?,
    @SerializedName("requested_copies") val requestedCopies: Int
)
