/*
 * Gson request body carrying only an operation_id.
 */
package app.camera.cache

import com.google.gson.annotations.SerializedName

data class PhoneUnbindV2Request(
    @SerializedName("operation_id") val operationId: String
)
