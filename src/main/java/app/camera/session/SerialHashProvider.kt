package app.camera.session

import java.security.MessageDigest

/**
 * Supplies, by [variant], either the session's capture source or a SHA-256 hex digest of the
 * device serial ("lumix" when no serial can be read).
 */
internal class SerialHashProvider(private val variant: Int, private val owner: LumixCameraSession) : () -> Any {
    override fun invoke(): Any =
        when (variant) {
            0 -> CaptureSource(owner.scope, owner::collectCaptures)
            else -> hashSerial()
        }

    private fun String?.cleanSerial(): String? = LumixCameraSession.cleanSerial(this)

    private fun hashSerial(): String {
        // The stored serial is preferred. The device serial is read only when the stored one
        // cleans to null.
        val serial = owner.serial.cleanSerial()
            ?: try { owner.device.serialNumber.cleanSerial() } catch (e: SecurityException) { null }
        // With no serial, every device gets the same fixed value.
        val bytes = serial?.toByteArray(Charsets.UTF_8) ?: return "lumix"
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        return MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }
}
