/*
 * Acts as a zero-argument function whose result depends on caseId. Case 0 builds the loader's
 * memory cache and case 1 builds a PhotoCacheManager. Case 2 lists the photo sources the user can
 * pick from. Case 4 opens the gallery, and case 3 and the else branch start the camera, where the
 * else branch also logs the user's choice. The camera and gallery branches act only when the
 * context is a TransferActivity and otherwise do nothing, returning Unit either way.
 */
package app.imageloader

import android.content.Context
import app.CoroutineUtils
import app.booth.CameraSource
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.session.LumixCameraSession
import app.helpers.CommonUtils
import app.transfer3.PhotoCacheManager
import com.example.paimalink.MyApplication
import com.example.paimalink.PrivaRioActivity
import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger
import coil.memory.MemoryCache
import androidx.core.content.ContextCompat

/**
 * 提供拍照/相册入口可用源列表和回调。
 * - caseId 0: 内存缓存
 * - caseId 1: 照片缓存管理器
 * - caseId 3: 拍照回调（launchCamera）
 */
class TransferActionProvider(val context: Context, val caseId: Int) : () -> Any? {

    override operator fun invoke(): Any? =
        when (caseId) {
            1 -> PhotoCacheManager(context)
            0 -> {
                val budget = ImageLoaderProvider.getMemoryBudget(context)
                // getMemoryBudget clamps to at least 64 MiB, so this check passes.
                require(budget >= 0) { "size must be >= 0." }
                MemoryCacheWrapper(MemoryCache.Builder(context).maxSizeBytes(budget).build())
            }
            2 -> {
                val defaultFlag = PrivaRioActivity.DEFAULT_FLAG
                val application = MyApplication.instance
                val connectedCamera = CoroutineUtils.state().cameraInfoFlow.value
                val notAvailable = 0
                val hasCamera = if (connectedCamera != null) 1 else 0
                val cameraInfo = CoroutineUtils.state().cameraInfoFlow.value as CameraInfo?
                val ptpAllowed: Int
                // A Panasonic camera offers PTP only when card mode is supported, and a connection
                // that is not a LumixCameraSession is passed as null. Cameras from other vendors
                // always allow it.
                if (cameraInfo?.vendor == CameraBrand.PANASONIC) {
                    val cameraManager = CoroutineUtils.state().cameraConnection
                    ptpAllowed = if (CommonUtils.supportsCardMode(
                            (if (cameraManager is LumixCameraSession) cameraManager else null)
                        )
                    ) 1 else 0
                } else {
                    ptpAllowed = 1
                }
                // A result of 0 from checkSelfPermission means PERMISSION_GRANTED, and the device
                // must also have a front camera.
                val frontCameraAvailable = if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == 0 && context.packageManager.hasSystemFeature("android.hardware.camera.front")) 1 else notAvailable
                // For example, with camera permission granted, a front camera present and a
                // connected non-Panasonic camera, the list is [DEVICE_FRONT, PTP]. With no
                // permission and no connected camera, it is empty.
                buildList {
                    if (frontCameraAvailable != 0) add(CameraSource.DEVICE_FRONT)
                    if (hasCamera != 0 && ptpAllowed != 0) add(CameraSource.PTP)
                }
            }
            3 -> {
                (context as? TransferActivity)?.launchCamera()
                Unit
            }
            4 -> {
                FileLogger.i("TransferActivity", "用户选择从相册")
                (context as? TransferActivity)?.apply {
                    val importManager = photoImportManager
                    val launcher = contentLauncher
                    // If the picker cannot be launched, the error is logged and a message is shown
                    // to the user instead of the exception propagating.
                    try {
                        FileLogger.i("PhotoImportManager", "启动相册多选")
                        launcher.launch("image/*")
                    } catch (e: Exception) {
                        FileLogger.e("PhotoImportManager", "启动相册选择失败", e)
                        importManager.postToUiThread("无法打开相册")
                    }
                }
                Unit
            }
            else -> {
                FileLogger.i("TransferActivity", "用户选择拍照")
                (context as? TransferActivity)?.launchCamera()
                Unit
            }
        }
}
