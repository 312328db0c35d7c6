/*
 * Holds the session id and secret returned by PhoneBindingQrParser.parse.
 */
package app.photo.util

data class PhoneBindingQrPayload(
    val sessionId: String,
    val secret: String
)
