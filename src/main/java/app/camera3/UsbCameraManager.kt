package app.camera3

import android.hardware.usb.UsbDevice

/** The USB camera owner SuspendLambdaTask kinds 4-6 open, reconnect and configure. */
interface UsbCameraManager {
    val connection: Connection

    suspend fun reconnect(target: ReconnectTarget)

    suspend fun applySettings(settings: CameraSettings)

    interface Connection {
        suspend fun open(device: UsbDevice): Any?
    }
}
