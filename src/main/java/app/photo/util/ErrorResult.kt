/*
 * Failed log upload with a message and an optional numeric code.
 */
package app.photo.util

data class ErrorResult(
    val message: String,
    val code: Int?,
) : LogUploadResult() {
    override fun toString(): String = "Error(message=$message, code=$code)"
}
