package app.camera

import android.hardware.usb.UsbDevice
import app.camera.event.CaptureEvent
import app.camera.session.CameraManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把品牌管理器的事件经 [CameraEventCollector] 转发到相机服务的事件流；管理器已被替换时丢弃。
 * 不带连接代次的事件补上管理器当前的代次。
 */
internal class ManagerCallbacks(
    private val service: UsbCameraSession,
    private val manager: CameraManager,
    private val device: UsbDevice,
    private val kind: Int,
) : FlowCollector<CaptureEvent> {
    override suspend fun emit(value: CaptureEvent) {
        if (service.device?.deviceName != device.deviceName) return
        CameraEventCollector(service, manager, manager.generation).emit(value)
    }
}
