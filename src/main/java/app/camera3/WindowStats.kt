/*
 * Holds one device key's attach and detach counts, final event type, source and generation.
 */
package app.camera3

data class WindowStats(
    val finalAction: UsbEventType,
    val deviceKey: String,
    val attachedCount: Int,
    val detachedCount: Int,
    val source: String,
    val generation: Long,
)
