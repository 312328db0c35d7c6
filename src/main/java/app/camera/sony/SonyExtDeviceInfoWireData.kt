package app.camera.sony

/**
 * payloadSha256 lets this data be matched to parse errors and diagnostics for the same payload.
 */
internal data class SonyExtDeviceInfoWireData(
    val schemaValue: Int,
    val firstCodes: ArrayList<Int>,
    val secondCodes: ArrayList<Int>,
    val consumedBytes: Int,
    val payloadSha256: String,
)
