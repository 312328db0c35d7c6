/*
 * Describes a storage's handle list by count, first and last handle, hash and creation time.
 * toJson writes all six fields into a new JSONObject under keys equal to the property names.
 */
package app.camera3

import org.json.JSONObject

data class HandleFingerprint(
    val storageId: Int,
    val handleCount: Int,
    val firstHandle: Long,
    val lastHandle: Long,
    val hash: String,
    val createdAt: Long
) {
    // 转换为JSON
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("storageId", storageId)
        json.put("handleCount", handleCount)
        json.put("firstHandle", firstHandle)
        json.put("lastHandle", lastHandle)
        json.put("hash", hash)
        json.put("createdAt", createdAt)
        return json
    }
}
