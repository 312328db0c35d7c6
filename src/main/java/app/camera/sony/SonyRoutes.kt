package app.camera.sony

// SonyCapabilitySnapshot's routes (storage listing, object info, originals, thumbnails) are each a
// way of reading from the camera: standard PTP or one of the MTP modes.
typealias Route = AssetRoute
typealias StorageRoute = AssetRoute
typealias FileNameInfo = AssetRoute
