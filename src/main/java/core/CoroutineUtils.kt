package core

import app.camera.UsbCameraSession
import com.example.paimalink.MyApplication

object CoroutineUtils {
    @Volatile
    private var cameraService: UsbCameraSession? = null

    /** 进程内唯一的相机服务，首次调用时以应用上下文创建。 */
    @JvmStatic
    fun getCameraService(): UsbCameraSession =
        cameraService ?: synchronized(this) {
            cameraService ?: UsbCameraSession(checkNotNull(MyApplication.instance) { "MyApplication 未初始化" }).also { cameraService = it }
        }
}
