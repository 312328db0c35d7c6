package app.camera.sony

/**
 * The codes of a Sony extended device info (0x9202), sorted by PTP code range: operations
 * (0x1xxx/0x9xxx), events (0x4xxx/0xCxxx), device properties (0x5xxx/0xDxxx), the rest unclassified.
 */
internal data class SonyCapabilities(
    val operations: Set<Int>,
    val events: Set<Int>,
    val deviceProperties: Set<Int>,
    val unclassifiedCodes: List<Int>,
) {
    companion object {
        fun from(codes: List<Int>): SonyCapabilities {
            val groups = codes.groupBy { it and 0x7000 }
            return SonyCapabilities(
                groups[0x1000].orEmpty().toSet(),
                groups[0x4000].orEmpty().toSet(),
                groups[0x5000].orEmpty().toSet(),
                codes.filter { (it and 0x7000) !in setOf(0x1000, 0x4000, 0x5000) },
            )
        }
    }
}
