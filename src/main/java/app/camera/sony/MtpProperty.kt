/*
 * Holds one decoded device property entry: its handle, code, data type and value.
 */
package app.camera.sony

internal data class MtpProperty(
    val handle: Int,
    val code: Int,
    val dataType: Int,
    val value: Any?,
)
