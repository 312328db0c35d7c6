/*
 * Request body for preparing a phone upload, serialized with Gson; each property is written under
 * its snake_case JSON key.
 */
package app.camera.cache

import com.google.gson.annotations.SerializedName

data class PhoneUploadPrepareRequest(
    @SerializedName("client_upload_id") val clientUploadId: String,
    @SerializedName("original_name") val originalName: String?,
    @SerializedName("size") val size: Long,
    @SerializedName("content_type") val contentType: String?,
    @SerializedName("requested_copies") val requestedCopies: Int?,
    @SerializedName("source_client") val sourceClient: String? = "pmlink"
)
