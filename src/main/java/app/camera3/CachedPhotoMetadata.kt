/*
 * Holds metadata for one cached device object, including when it was cached, and converts it to a
 * JSONObject keyed by property name.
 */
package app.camera3

import org.json.JSONObject

data class CachedPhotoMetadata(
    val objectHandle: Long,
    val filename: String,
    val fileSize: Long,
    val formatCode: Int,
    val captureDate: Long,
    val isPhoto: Boolean,
    val storageId: Int,
    val cachedAt: Long
) {
    /**
     * Each value goes under a key equal to its property name, so readers must use these exact
     * keys; no field is left out.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("objectHandle", objectHandle)
            put("filename", filename)
            put("fileSize", fileSize)
            put("formatCode", formatCode)
            put("captureDate", captureDate)
            put("isPhoto", isPhoto)
            put("storageId", storageId)
            put("cachedAt", cachedAt)
        }
    }
}
