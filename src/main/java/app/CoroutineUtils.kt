package app

import app.camera.UsbCameraSession

object CoroutineUtils {
    /** 相机服务的当前状态（连接、相机信息、品牌会话） */
    @JvmStatic
    fun state(): UsbCameraSession = core.CoroutineUtils.getCameraService()
}
