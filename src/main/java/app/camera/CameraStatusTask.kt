/*
 * Reports photo detection as unsupported by setting the session's unsupported flow to true; kind 0
 * first logs a warning, any other kind sets the flag silently.
 */
package app.camera

import com.example.paimalink.util.FileLogger

class CameraStatusTask(
    val kind: Int,
    val camera: UsbCameraSession,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                FileLogger.w(
                    camera.logTag,
                    "相机已连接但照片检测不可用（相机不支持0x9209），已上报UI",
                )
                camera.unsupportedFlow.value = true
            }

            else -> {
                camera.unsupportedFlow.value = true
            }
        }
    }
}
