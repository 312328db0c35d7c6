package app.camera.sony

/** How a Sony asset is read: standard PTP GetObject/GetThumb, switchable-MTP (0x923D/0x923E) or all-image MTP (0x923D/0x9803). */
enum class AssetRoute {
    STANDARD_PTP,
    SWITCHABLE_MTP,
    ALL_IMAGE_MTP,
}
