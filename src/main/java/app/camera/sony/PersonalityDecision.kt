/*
 * Holds a chosen USB personality with its evidence source, both candidate personalities,
 * supporting operation codes and reason.
 */
package app.camera.sony

internal data class PersonalityDecision(
    val personality: UsbPersonality,
    val source: PersonalityEvidence,
    val identityPersonality: UsbPersonality?,
    val fingerprintPersonality: UsbPersonality?,
    val evidenceOperations: LinkedHashSet<Int>,
    val reason: String?,
)
