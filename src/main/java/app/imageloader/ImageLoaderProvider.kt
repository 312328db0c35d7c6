/*
 * Holds one shared Coil ImageLoader plus the camera session and photo cache manager that its
 * fetchers read. Screens call obtainImageLoader, which refreshes those references and builds the
 * loader only on first use. Loading is routed through CacheKeyGenerator and ImageFetcherFactory
 * for PhotoRef data. Images are held only in memory, under a budget taken from the device memory
 * class.
 */
package app.imageloader

import android.app.ActivityManager
import android.content.Context
import app.cachekey.CacheKeyGenerator
import app.camera.UsbCameraSession
import app.network.ServiceProvider
import app.transfer3.PhotoCacheManager
import coil.ImageLoader
import coil.disk.DiskCache
import coil.key.Keyer
import coil.memory.MemoryCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.util.concurrent.atomic.AtomicReference

object ImageLoaderProvider {

    /**
     * Passed to Coil as the fetcher dispatcher, so at most three fetches run at once.
     */
    val ioDispatcher = Dispatchers.IO.limitedParallelism(3)

    /**
     * Volatile so MemoryCacheWrapper.set sees a change made on any thread.
     */
    @Volatile
    var isMemoryCacheDisabled = false

    // 单例 ImageLoader，存储在 AtomicReference 中
    val imageLoaderRef = AtomicReference<ImageLoader?>(null)

    // 全局相机会话引用，Fetcher 通过此引用获取当前会话
    val cameraSessionRef = AtomicReference<UsbCameraSession?>(null)

    // 全局 PhotoCacheManager 引用
    val photoCacheManagerRef = AtomicReference<PhotoCacheManager?>(null)

    fun createImageLoader(context: Context): ImageLoader {
        FileLogger.i(
            "PaimaImageLoader",
            "初始化 PaimaImageLoader: memoryBudget=${getMemoryBudget(context) / 1024 / 1024}MB"
        )
        // 在 IO 线程启动后台任务
        // The loader keeps no disk cache (diskCache(null) below), so Coil's old cache folder is removed.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            File(context.cacheDir, "image_cache").deleteRecursively()
        }

        val keyGenerator = CacheKeyGenerator(1)
        // DependencyProvider(0) returns cameraSessionRef's value at each call, and the factory
        // wraps it in a lambda, so a fetcher gets the session current when it asks, not the one
        // present when the loader was built.
        val fetcherFactory = ImageFetcherFactory(ServiceProvider(29), DependencyProvider(0))
        return ImageLoader.Builder(context)
            .components {
                @Suppress("UNCHECKED_CAST")
                add(keyGenerator as Keyer<PhotoRef>, PhotoRef::class.java)
                add(fetcherFactory, PhotoRef::class.java)
            }
            .memoryCache { TransferActionProvider(context, 0)() as MemoryCache }
            .diskCache(null as DiskCache?)
            .respectCacheHeaders(false)
            .allowRgb565(true)
            .fetcherDispatcher(ioDispatcher)
            .build()
    }

    fun getMemoryBudget(context: Context): Int {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryClass = manager.largeMemoryClass
        // largeMemoryClass is in megabytes and integer division runs first: 512 gives 128 MiB, the
        // upper bound, while 192 gives 48 MiB, which is raised to 64 MiB.
        return (memoryClass / 4 * 1024 * 1024).coerceIn(
            64 * 1024 * 1024,
            128 * 1024 * 1024
        )
    }

    /**
     * Synchronized so concurrent first calls build only one loader. The manager reference is
     * always replaced, but a null session keeps the previous session in place.
     */
    @Synchronized
    fun obtainImageLoader(
        context: Context,
        cameraSession: UsbCameraSession?,
        photoCacheManager: PhotoCacheManager
    ): ImageLoader {
        val applicationContext = context.applicationContext

        photoCacheManagerRef.set(photoCacheManager)
        if (cameraSession != null) {
            cameraSessionRef.set(cameraSession)
        }

        // 获取或初始化单例 ImageLoader
        val current = imageLoaderRef.get()
        return if (current != null) {
            current
        } else {
            val loader = createImageLoader(applicationContext)
            imageLoaderRef.set(loader)
            loader
        }
    }

}
