package app.camera.session

/**
 * Brand-specific camera configuration.
 */
data class CameraBrandConfig(
    val brandName: String,
    /** Event codes that indicate a new object was added (PTP ObjectAdded by default). */
    val objectAddedEventCodes: Set<Int> = setOf(0x4002),
    /** Event codes that indicate the capture is complete (PTP CaptureComplete). */
    val captureCompleteEventCodes: Set<Int> = setOf(0x400D),
    /** Interval in ms between event checks. */
    val eventCheckIntervalMs: Long = 500L,
) {
    /**
     * This prints as StandardCameraConfig, not CameraBrandConfig, so log searches must use that
     * name.
     */
    override fun toString(): String =
        "StandardCameraConfig(brandName=$brandName, objectAddedEventCodes=$objectAddedEventCodes, captureCompleteEventCodes=" +
            "$captureCompleteEventCodes, eventCheckIntervalMs=$eventCheckIntervalMs)"

    companion object {
        /**
         * Fujifilm, Leica and Ricoh keep every default: ObjectAdded 0x4002, CaptureComplete
         * 0x400D, and polling every 500 ms.
         */
        val FUJIFILM = CameraBrandConfig(brandName = "Fujifilm")

        /**
         * The vendor codes are added alongside 0x4002, so the standard event still counts.
         */
        val OLYMPUS = CameraBrandConfig(
            brandName = "Olympus",
            objectAddedEventCodes = setOf(0x4002, 0xC002, 0xC102),
        )

        val PANASONIC = CameraBrandConfig(
            brandName = "Panasonic",
            objectAddedEventCodes = setOf(0x4002, 0xC108, 0xC109),
        )

        val LEICA = CameraBrandConfig(brandName = "Leica")

        val RICOH = CameraBrandConfig(brandName = "Ricoh")

        val HASSELBLAD = CameraBrandConfig(brandName = "Hasselblad")

        val LOGITECH = CameraBrandConfig(brandName = "Logitech")
    }
}
