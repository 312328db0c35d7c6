package app.camera.nikon

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority

/**
 * The action NikonCameraManager.prepareMediaTransfer runs before photos are read off the card. With the
 * event worker healthy it stops the worker; then, when the camera records to its SDRAM (destination 1), can
 * set its recording medium (SetDevicePropValue 0x1016) and holds a card (an id with non-zero low 16 bits other
 * than 0x80000001, the bootstrap's rule), it points recording at the card ([MediaAction] mode 0, value 0) and
 * reports the new destination. A camera already on the card, or with no card or no such operation, is ready
 * as it is.
 */
internal fun MediaAction(
    supportedOperations: Set<Int>,
    workerFailed: () -> Boolean,
    destination: () -> Int,
    storageIds: () -> List<Int>,
    stopWorker: suspend () -> Unit,
    onDestination: (Int) -> Unit,
    onPrepared: () -> Unit,
): Action = object : Action {
    override val name: String get() = "NikonPrepareMediaTransferAction"
    override val priority: Priority get() = Priority.NORMAL

    override suspend fun execute(channel: CommandChannel): Any? {
        if (workerFailed()) return false
        stopWorker()
        val hasCard = storageIds().any { (it and 0xFFFF) != 0 && it != 0x8000_0001.toInt() }
        if (destination() == 0 || !hasCard || 0x1016 !in supportedOperations) {
            onPrepared()
            return true
        }
        val code = MediaAction(0, 0).execute(channel)
        if (code == 0x2001) onDestination(0)
        return code == 0x2001
    }
}
