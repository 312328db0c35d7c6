/*
 * Immutable record grouping device-info bytes, storage probe, vendor codes, unlock flag,
 * destination.
 */
package app.camera.nikon

data class NikonSessionBootstrapResult(
    val deviceInfoData: ByteArray,
    val storageProbe: ObjectHandlesResult,
    val vendorPropertyCodes: Set<Int>,
    val playbackUnlocked: Boolean,
    val captureDestination: Int
)
