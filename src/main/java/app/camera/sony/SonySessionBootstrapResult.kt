/*
 * Bundles a Sony session setup: device info raw and parsed, USB personality, connect mode,
 * diagnostics, property data, storages, per-storage handles.
 */
package app.camera.sony

internal data class SonySessionBootstrapResult(
    val deviceInfoData: ByteArray,
    val deviceInfo: SonyDeviceInfoSnapshot,
    val usbPersonality: PersonalityDecision,
    val connectMode: ConnectMode,
    val extendedInfoDiagnostics: List<SonyExtendedInfoDiagnostics>,
    val initialPropertyData: ByteArray?,
    val storageIds: List<Int>,
    val handlesByStorage: Map<Int, List<Long>>,
)
