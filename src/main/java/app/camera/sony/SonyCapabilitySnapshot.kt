/*
 * Bundles a connect mode, a confirmed USB sub-mode, per-feature support flags, a mode-transition
 * requirement for the library, and the routes for storage, object info, originals and thumbnails
 * into one immutable value.
 */
package app.camera.sony

internal data class SonyCapabilitySnapshot(
    val connectMode: ConnectMode,
    val confirmedSubMode: UsbMode,
    val supportsLibrary: Boolean,
    val supportsRealtimeCapture: Boolean,
    val supportsLiveView: Boolean,
    val supportsPreview: Boolean,
    val supportsReduce: Boolean,
    val supportsDelete: Boolean,
    val supportsCustomInfo: Boolean,
    val requiresModeTransitionForLibrary: Boolean,
    val storageRoute: StorageRoute,
    val objectInfoRoute: FileNameInfo,
    val originalRoute: Route,
    val thumbnailRoute: Route,
)
