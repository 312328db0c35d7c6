package app.camera3

import java.io.IOException

/** 一次文件上传：日志标签与上传完成回调（CameraFeatureRecorder 的 OkHttp 回调读取它们） */
class FileUploader(@JvmField val tag: String, @JvmField val listener: Listener?) {
    fun interface Listener {
        /** error 为 null 表示上传成功 */
        fun onComplete(error: Throwable?)
    }
}

/** 服务器以非 200 状态码拒绝上传 */
class UploadHttpException(val code: Int, message: String) : IOException(message)
