/*
 * Gson request body sending a list under photo_ids.
 */
package app.camera.cache

import com.google.gson.annotations.SerializedName

data class PhoneGalleryPhotoIdsRequest(
    @SerializedName("photo_ids") val photoIds: List<String>
)
