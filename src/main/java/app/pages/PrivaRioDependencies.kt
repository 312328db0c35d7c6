package app.pages

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import app.booth.CameraSource
import app.camera4.DeviceCameraSource
import app.camera4.FrameSource
import app.privario.ui.DataLoader
import app.privario.ui.CloudTemplateFetcher
import app.network.NetworkHolder
import app.privario.ui.TemplateCache
import app.render.PipelineHelper
import app.render.TemplateComposer
import java.io.File
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow

/** Loads the cloud's print presets (GET /api/v2/phone/photo-booth/presets). */
fun interface PrintPresetRepository {
    suspend fun fetchPresets(): Result<List<*>>
}

/** The on-disk cloud print queue: it keeps the picture and uploads it, retrying, as a print job. */
fun interface PrintQueue {
    suspend fun enqueue(bytes: ByteArray, filename: String)
}

/**
 * What the booth's view model works with: templates, capture sources, presets, and the activity's
 * lifecycle (bound by PrivaRioActivity).
 */
class PrivaRioDependencies(
    private val context: Context,
    val templateRepository: DataLoader,
    val printPresetRepository: PrintPresetRepository,
    private val ptpSource: (() -> FrameSource)?,
    val printQueue: PrintQueue?,
    val photoRepository: TemplateComposer?,
    val countdownSeconds: Int = 3,
    val countdownIntervalMillis: Long = 1000L,
) {
    val lifecycleFlow = MutableStateFlow<Lifecycle?>(null)

    fun isNetworkAvailable(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun loadBitmap(file: File): Bitmap? = if (file.isFile) file.inputStream().use { BitmapFactory.decodeStream(it) } else null

    /** The front camera when permitted and present, then the USB camera when one is connected. */
    fun loadSources(): List<CameraSource> = buildList {
        val granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (granted && context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) add(CameraSource.DEVICE_FRONT)
        if (ptpSource != null) add(CameraSource.PTP)
    }

    fun openCamera(source: CameraSource): FrameSource = when (source) {
        CameraSource.DEVICE_FRONT -> DeviceCameraSource(context, lifecycleFlow.value?.let { l -> object : LifecycleOwner { override val lifecycle = l } })
        CameraSource.PTP -> ptpSource!!.invoke()
    }

    companion object {
        /**
         * Templates come from the cloud (GalleryApiService) into the cache. The print presets, the print
         * queue and the USB camera session are not in the build yet: until they are, there is no USB
         * source and no cloud print.
         */
        fun create(context: Context): PrivaRioDependencies {
            val cache = TemplateCache(File(context.filesDir, "privario_templates"))
            return PrivaRioDependencies(
                context.applicationContext,
                DataLoader(cache, CloudTemplateFetcher(cache) { NetworkHolder.galleryApi().getPrivaRioTemplates() }),
                PrintPresetRepository { Result.failure(IllegalStateException("未配置云打印")) },
                null,
                null,
                PipelineHelper(),
            )
        }
    }
}
