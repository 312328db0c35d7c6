package app.camera.sony

/**
 * In merge, this snapshot's model and version take precedence. The code sets are unions and do not
 * depend on order.
 */
internal data class SonyDeviceInfoSnapshot(
    val model: String?,
    val deviceVersion: String?,
    val operations: Set<Int>,
    val events: Set<Int>,
    val properties: Set<Int>,
) {
    /** Fills missing model and version from [other] and unions the code sets. */
    fun merge(other: SonyDeviceInfoSnapshot): SonyDeviceInfoSnapshot = SonyDeviceInfoSnapshot(
        model ?: other.model,
        deviceVersion ?: other.deviceVersion,
        operations + other.operations,
        events + other.events,
        properties + other.properties,
    )
}
