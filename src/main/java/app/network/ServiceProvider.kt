package app.network

import app.camera3.MediaUploadHelper
import app.imageloader.ImageLoaderProvider
import com.example.paimalink.MyApplication
import com.example.paimalink.util.FileLogger
import core.LoadBlock
import core.StartupCleanupFinished
import kotlinx.coroutines.launch

/**
 * No-argument callbacks; kind selects the body. Kind 19 is the start-up clean-up prompt's
 * confirm: it deletes the cached photos (filesDir/photo_cache) and clears the upload queue, then
 * publishes the result in MyApplication.startupCleanupState. Kind 20 lists the local IPv4 subnets
 * (ConnectivityHelper's cache). Kind 29 supplies the image loader's
 * photo cache manager.
 */
class ServiceProvider(val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        19 -> {
            val app = MyApplication.instance ?: throw IllegalStateException("MyApplication 尚未初始化")
            val start = synchronized(app.startupCleanupLock) {
                (app.startupCleanupState.value != LoadBlock.Running).also {
                    if (it) app.startupCleanupState.value = LoadBlock.Running
                }
            }
            if (start) {
                app.applicationScope.launch {
                    var deleted = 0
                    val photoError = runCatching {
                        MyApplication.listPhotoCacheFiles(app).forEach { if (it.delete()) deleted++ }
                    }.exceptionOrNull()?.let { it.message ?: it.toString() }
                    var cleared = 0
                    // Every persisted queue too, not only the managers open now.
                    val queueError = runCatching { cleared = MediaUploadHelper.clearUploadQueue(app) }
                        .exceptionOrNull()?.let { it.message ?: it.toString() }
                    FileLogger.i("StartupCleanupPrompt", "启动清理结束: 缓存文件=$deleted, 上传任务=$cleared")
                    app.startupCleanupState.value = StartupCleanupFinished(deleted, cleared, photoError, queueError)
                }
            }
            Unit
        }
        // The device's IPv4 subnets, one per address of each interface that is up and not loopback.
        20 -> java.net.NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { nif ->
                nif.interfaceAddresses.mapNotNull { address ->
                    (address.address as? java.net.Inet4Address)?.let {
                        app.transfer2.LocalSubnet(nif.name, nif.index, it, address.networkPrefixLength.toInt())
                    }
                }
            }
        // The image loader's photo cache: the manager obtainImageLoader last received.
        29 -> ImageLoaderProvider.photoCacheManagerRef.get()
        else -> throw IllegalStateException("ServiceProvider kind $kind")
    }
}
