/*
 * A data class pairing a device id string with a public key string; equality compares both.
 */
package app.photo.util

data class PhoneDeviceIdentity(
    val deviceId: String,
    val publicKey: String
)
