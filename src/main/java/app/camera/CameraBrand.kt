package app.camera

/**
 * 相机品牌及其 USB 厂商 ID（vendorId）。LUMIX 与 PANASONIC 共用松下的厂商 ID，查找时先列出的 PANASONIC 优先。
 */
enum class CameraBrand(val value: Int, val brandName: String) {
    CANON(0x04A9, "Canon"),
    NIKON(0x04B0, "Nikon"),
    SONY(0x054C, "Sony"),
    PANASONIC(0x04DA, "Panasonic"),
    LUMIX(0x04DA, "Lumix"),
    PENTAX(0x0A17, "Pentax"),
    RICOH(0x25FB, "Ricoh"),
    OLYMPUS(0x07B4, "Olympus"),
    OM_SYSTEM(0x33A2, "OM System"),
    HASSELBLAD(0x25B7, "Hasselblad"),
    LOGITECH(0x046D, "Logitech"),
    UNKNOWN(-1, "Unknown");

    companion object {
        // Unmatched values map to UNKNOWN; with duplicate values the first entry wins. (The same
        // lookup stands in ProfileInstallerHelper's companion, which can't come in yet.)
        fun fromValue(value: Int): CameraBrand = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
