package app.imageloader

import android.app.ActivityManager
import android.content.Context
import androidx.appcompat.widget.t
import app.cachekey.CacheKeyGenerator
import app.camera.UsbCameraSession
import app.helpers.CommonUtils
import app.network.ServiceProvider
import app.transfer3.PhotoCacheManager
import app.transfer3.PtpUtils
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.atomic.AtomicReference

object ImageLoaderProvider {

    /**
     * At most 3 loader tasks run at once on the IO pool.
     */
    val ioDispatcher = Dispatchers.IO.limitedParallelism(3)

    /**
     * Volatile so MemoryCacheWrapper sees changes from other threads without locking.
     */
    @Volatile
    var memoryCacheDisabled = false

    // 单例 ImageLoader，存储在 AtomicReference 中
    val imageLoaderRef = AtomicReference<j1.g_2?>(null)

    // 全局相机会话引用，Fetcher 通过此引用获取当前会话
    val cameraSessionRef = AtomicReference<UsbCameraSession?>(null)

    // 全局 PhotoCacheManager 引用
    val photoCacheManagerRef = AtomicReference<PhotoCacheManager?>(null)

    fun createImageLoader(context: Context): j1.g_2 {
        FileLogger.i(
            "PaimaImageLoader",
            "初始化 PaimaImageLoader: memoryBudget=${getMemoryBudget(context) / 1024 / 1024}MB"
        )
        // 在 IO 线程启动后台任务
        f6.a0_2.x(
            f6.a0_2.b(Dispatchers.IO.plus(f6.a0_2.c())),
            null,
            null,
            androidx.lifecycle.r_2(context, null, 6),
            3
        )

        val builder = t(context)
        val firstList = ArrayList<Any>()
        val secondList = ArrayList<Any>()
        val keyers = ArrayList<Any>()
        val fetchers = ArrayList<Any>()
        val lastList = ArrayList<Any>()
        val keyGenerator = CacheKeyGenerator(1)
        // Keyer and fetcher are both bound to PhotoRef, so PhotoRef data is routed to them.
        keyers.add(Pair(keyGenerator, PhotoRef::class.java))
        // DependencyProvider(0) reads the current camera session each time it is invoked.
        val fetcherFactory = ImageFetcherFactory(ServiceProvider(29), DependencyProvider(0))
        fetchers.add(Pair(fetcherFactory, PhotoRef::class.java))
        builder.f = j1.b_2(
            CommonUtils.toList(firstList),
            CommonUtils.toList(secondList),
            CommonUtils.toList(keyers),
            CommonUtils.toList(fetchers),
            CommonUtils.toList(lastList)
        )
        builder.d = PtpUtils.lazyUnsafe(TransferActionProvider(context, 0))
        builder.e = lazyOf(null)
        val options = builder.g as y1.f_2
        builder.g = y1.f_2(options.a, options.b, false, options.d, options.e)
        val defaults = u1.c_2.a(builder.c as u1.c_2, null, 32511)
        builder.c = defaults
        builder.c = u1.c_2.a(defaults, ioDispatcher, 32765)
        return builder.h()
    }

    /**
     * Integer math truncates first. A memory class of 512 gives 128 MiB, 192 gives 48, raised to
     * 64 MiB, and 1024 gives 256, capped at 128 MiB.
     */
    fun getMemoryBudget(context: Context): Int {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryClass = manager.largeMemoryClass
        return PtpUtils.coerceIn(
            memoryClass / 4 * 1024 * 1024,
            64 * 1024 * 1024,
            128 * 1024 * 1024
        )
    }

    /**
     * Synchronized so the check-then-create below runs once and concurrent callers share one
     * loader.
     */
    @Synchronized
    fun obtainImageLoader(
        context: Context,
        cameraSession: UsbCameraSession?,
        photoCacheManager: PhotoCacheManager
    ): j1.g_2 {
        // The singleton keeps the application context, never an Activity.
        val applicationContext = context.applicationContext

        // Always replaced with the latest manager; the session is replaced only when non-null, so
        // a null call keeps the previous one.
        photoCacheManagerRef.set(photoCacheManager)
        if (cameraSession != null) {
            cameraSessionRef.set(cameraSession)
        }

        // 获取或初始化单例 ImageLoader
        val current = imageLoaderRef.get()
        // After the first call, the context argument is unused for the loader.
        return if (current != null) {
            current
        } else {
            val loader = createImageLoader(applicationContext)
            imageLoaderRef.set(loader)
            loader
        }
    }

}
