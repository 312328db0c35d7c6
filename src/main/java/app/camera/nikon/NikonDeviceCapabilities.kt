package app.camera.nikon

/**
 * Sets of operation and property codes, so duplicates collapse and order is lost.
 */
internal data class NikonDeviceCapabilities(
    val operations: Set<Int>,
    val properties: Set<Int>
)
