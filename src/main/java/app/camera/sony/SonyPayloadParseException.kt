/*
 * Signals a malformed extended-info payload, putting the byte offset reached, any counts decoded,
 * and the payload hash into its message.
 */
package app.camera.sony

internal class SonyPayloadParseException(
    val offset: Int,
    val schema: Int?,
    val firstCount: Int?,
    val secondCount: Int?,
    val payloadSha256: String,
    message: String?,
    cause: IllegalArgumentException?,
) : IllegalArgumentException(
    message +
        " (offset=$offset, schema=${schema ?: "unknown"}, " +
        "firstCount=${firstCount ?: "unknown"}, secondCount=${secondCount ?: "unknown"}, " +
        "sha256=$payloadSha256)",
    cause,
)
