/*
 * Successful log upload carrying a message, printed as Success(message=...).
 */
package app.photo.util

data class MessageSuccess(
    val message: String
) : LogUploadResult() {
    override fun toString(): String = "Success(message=$message)"
}
