/*
 * Summarises one extended-info decode stage: schema, list counts, ignored codes, payload hash.
 */
package app.camera.sony

internal data class SonyExtendedInfoDiagnostics(
    val stage: String,
    val schemaValue: Int,
    val firstCodeCount: Int,
    val secondCodeCount: Int,
    val ignoredCodeCount: Int,
    val payloadSha256: String,
)
