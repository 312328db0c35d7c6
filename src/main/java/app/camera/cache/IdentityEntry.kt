/*
 * Pairs a photo identity with the filename it was seen under.
 */
package app.camera.cache

internal data class IdentityEntry(
    val identity: PhotoIdentity,
    val filename: String,
)
