/*
 * Describes one camera family as an immutable data class: its product id, flags that select
 * command behaviour, the capture destination and mode values sent during session setup, transfer
 * operation codes and chunk size, and verification flags with an evidence tier. Only the first ten
 * properties are required, and the rest have defaults. The companion object holds fixed integer
 * sets that callers test by membership.
 */
package canon

/** Camera-family profile. */
data class CanonProtocolProfile(
    val name: String,
    val productId: Int,
    val propertySetAllowed: Boolean,
    val useNewCommandSequence: Boolean,
    val isEosMClassic: Boolean,
    val reduceForcedDisabled: Boolean,
    val cardCaptureDestination: Int,
    val imageFormatCodec: CanonModel,
    val pcModeValue: Int,
    val eventModeValue: Int,
    val useEos64ImageTransfer: Boolean = false,
    val partialObjectOpCode: Int = 0x101b,
    val transferCompleteOpCode: Int = 0x9117,
    val resetTransferOpCode: Int = 0x9119,
    val transferLifecycleVerified: Boolean = false,
    val chunkSize: Int = 0x100000,
    val batchEnumerationVerified: Boolean = false,
    val innerDevelopVerified: Boolean = false,
    val evidence: EvidenceTier = EvidenceTier.STATIC_RECOVERED,
) {
    companion object {
        /**
         * This set is private, so only code inside this class can read it. Each value in the four
         * public sets below also appears here.
         */
        private val knownProductIds = setOf(
            0x327f,
            0x3219,
            0x3292,
            0x32e8,
            0x32e9,
            0x3146,
            0x31ea,
            0x3199,
            0x323a,
            0x3281,
            0x3218,
            0x3250,
            0x32ca,
            0x3272,
            0x3253,
            0x32a1,
            0x3280,
            0x32c9,
            0x3294,
            0x32ea,
            0x32d2,
            0x32c5,
            0x329d,
            0x32bc,
            0x32f0,
            0x32da,
            0x3313,
            0x32f8,
            0x32fc,
            0x32f4,
            0x330d,
            0x3320,
            0x3314,
            0x32f5,
            0x330b,
            0x32e2,
            0x32be,
            0x3323,
        )

        @JvmField
        val supportedOpCodes = setOf(
            0x32f5,
            0x3314,
            0x330b,
            0x32f8,
            0x3294,
            0x32f4,
            0x3250,
            0x32ca,
            0x3253,
            0x327f,
            0x3281,
            0x3320,
            0x330d,
        )

        /**
         * 0x3314 is in both this set and supportedOpCodes, so a membership test can match both.
         */
        @JvmField
        val fallbackOpCodes = setOf(0x3314, 0x3313)

        @JvmField
        val retryOpCodes = setOf(0x329d, 0x32bc, 0x32c5, 0x32be)

        @JvmField
        val diagnosticOpCodes = setOf(0x3219, 0x3292, 0x32e8, 0x32fc)
    }
}
