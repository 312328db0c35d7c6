/*
 * An IllegalStateException that records the failing stage, the response code and optional
 * diagnostics, and builds its message from them.
 */
package app.camera.sony

internal class BootstrapException(
    val stage: String,
    val responseCode: Int,
    cause: Throwable? = null,
    val diagnostics: Map<String, Any?> = emptyMap()
) : IllegalStateException(
    buildString {
        append("Sony bootstrap failed at ")
        append(stage)
        append(": response=0x")
        /**
         * Formats the code as four uppercase hex digits, so 8193 is shown as 2001.
         */
        append("%04X".format(responseCode))
        if (diagnostics.isNotEmpty()) {
            append(", diagnostics=")
            append(diagnostics)
        }
    },
    cause
)
