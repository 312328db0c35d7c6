package app.camera3

import com.google.gson.annotations.SerializedName

// Bodies of the v2 phone gallery endpoints (GalleryApiService) that PhoneGalleryManager reads.

/** One cloud gallery of the bound account. */
data class PhoneGalleryItem(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String = "",
    @SerializedName("photo_count") val photoCount: Int = 0,
    @SerializedName("forwarding") val forwarding: Boolean? = null
)

/** One page of GET /api/v2/phone/galleries; next_cursor is null on the last page. */
data class PhoneGalleryPage(
    @SerializedName("items") val items: List<PhoneGalleryItem> = emptyList(),
    @SerializedName("next_cursor") val nextCursor: String? = null
)

/** One photo of a gallery. */
data class PhoneGalleryPhoto(
    @SerializedName("id") val id: String,
    @SerializedName("file_name") val fileName: String = "",
    @SerializedName("size") val size: Long = 0
)

/** One page of GET /api/v2/phone/galleries/{id}/photos. */
data class PhoneGalleryPhotoPage(
    @SerializedName("items") val items: List<PhoneGalleryPhoto> = emptyList(),
    @SerializedName("next_cursor") val nextCursor: String? = null
)

/** A download address handed out for one photo. */
data class DownloadUrlItem(
    @SerializedName("photo_id") val photoId: String,
    @SerializedName("url") val url: String,
    @SerializedName("file_name") val fileName: String = ""
)

/** Answer of photos:downloadUrls. */
data class PhoneDownloadUrls(@SerializedName("files") val files: List<DownloadUrlItem> = emptyList())

/** Answer of photos:batchDelete. */
data class PhoneDeleteResponse(@SerializedName("deleted_ids") val deletedIds: List<String> = emptyList())
