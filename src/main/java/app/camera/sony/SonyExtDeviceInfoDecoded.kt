/*
 * Pairs the raw 0x9202 fields with capabilities built from both code lists.
 */
package app.camera.sony

internal data class SonyExtDeviceInfoDecoded(
    val wireData: SonyExtDeviceInfoWireData,
    val capabilities: SonyCapabilities,
)
