/*
 * Forwards a two-argument suspend call chosen by kind: a Lumix RAM capture persist on a
 * UsbCameraSession, or a chunk delete or a download URL fetch on a PhoneGalleryManager.
 */
package app.camera

import app.camera.session.LumixCameraSession as LumixCameraManager
import app.camera3.PhoneGalleryManager

/**
 * 挂起函数引用的合并实现，按 [kind] 转发到对应接收者。
 */
internal class PersistRamCaptureRef(private val kind: Int, private val receiver: Any) {

    /**
     * The one-argument form always builds kind 0.
     */
    constructor(receiver: Any) : this(0, receiver)

    suspend fun invoke(
        first: Any?,
        second: Any?
    ): Any? {
        return when (kind) {
            // Any Number is accepted as the second argument and widened to Long.
            0 -> (receiver as UsbCameraSession).persistLumixRamCapture(
                first as LumixCameraManager,
                (second as Number).toLong()
            )
            1 -> (receiver as PhoneGalleryManager).deleteChunk(first as String, second as List<String>)
            else -> (receiver as PhoneGalleryManager).fetchDownloadUrls(first as String, second as List<String>)
        }
    }
}
