/*
 * Holds the operation and property codes a device reports, both mutable.
 */
package app.camera.nikon

internal data class NikonDeviceCapabilities(
    val operationCodes: MutableSet<Int>,
    val propertyCodes: MutableSet<Int>
)
