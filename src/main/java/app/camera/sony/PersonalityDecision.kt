package app.camera.sony

/**
 * evidenceOperations, as a LinkedHashSet, keeps insertion order; reason may be null.
 */
internal data class SonyUsbPersonalityDecision(
    val personality: SonyUsbPersonality,
    val source: SonyUsbPersonalitySource,
    val identityPersonality: SonyUsbPersonality?,
    val fingerprintPersonality: SonyUsbPersonality?,
    val evidenceOperations: LinkedHashSet<Int>,
    val reason: String?,
)
