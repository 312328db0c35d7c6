package app.camera

/**
 * 相机品牌，按 USB 厂商 ID（value）识别；未知厂商为 UNKNOWN。LUMIX 与 PANASONIC 共用松下的厂商 ID，
 * 查找时先列出的 PANASONIC 优先。
 */
enum class CameraBrand(val value: Int, @JvmField val displayName: String) {
    CANON(0x04A9, "Canon"),
    NIKON(0x04B0, "Nikon"),
    SONY(0x054C, "Sony"),
    PANASONIC(0x04DA, "Panasonic"),
    LUMIX(0x04DA, "Lumix"),
    OLYMPUS(0x07B4, "Olympus"),
    OM_SYSTEM(0x33A2, "OM System"),
    RICOH(0x05CA, "Ricoh"),
    PENTAX(0x25FB, "Pentax"),
    HASSELBLAD(0x25B7, "Hasselblad"),
    LOGITECH(0x046D, "Logitech"),
    UNKNOWN(0, "未知品牌");

    val brandName: String get() = displayName

    fun displayName(): String = displayName

    companion object {
        /** Unmatched values map to UNKNOWN instead of throwing; with duplicate values the first entry wins. */
        @JvmStatic
        fun fromValue(value: Int): CameraBrand = entries.firstOrNull { it.value == value } ?: UNKNOWN

        @JvmStatic
        fun fromVendorId(vendorId: Int): CameraBrand = fromValue(vendorId)
    }
}
