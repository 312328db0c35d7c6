package app.camera.session

import android.hardware.usb.UsbDevice
import app.camera.CameraBrand

/**
 * 标准 PTP 品牌的会话基类：会话打开后的初始化由 [openPtpSessionAsync] 完成。
 */
abstract class BaseCameraManager(brand: CameraBrand, device: UsbDevice) : CameraManager(brand, device) {

    abstract suspend fun openPtpSessionAsync(): Boolean

    override suspend fun openPtpSession(): Boolean = super.openPtpSession() && openPtpSessionAsync()
}
