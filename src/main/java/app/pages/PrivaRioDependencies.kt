package app.pages

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.appcompat.widget.UsbCameraSource
import app.CoroutineUtils
import app.booth.CameraSource
import app.imageloader.TransferActionProvider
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
import app.booth.PrintStage
import app.camera.CoroutineTasks
import app.camera3.CloudPrintRepository
import app.camera3.CloudUploadQueueManager
import app.camera3.CloudUploader
import app.camera3.UploadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Loads the cloud's print presets (GET /api/v2/phone/photo-booth/presets). */
fun interface PrintPresetRepository {
    suspend fun fetchPresets(): Result<List<*>>
}

/** The on-disk cloud print queue: it keeps the picture and uploads it, retrying, as a print job. */
interface PrintQueue {
    suspend fun enqueue(bytes: ByteArray, filename: String)

    /** The stage of the job queued as [filename], with the message of its last failure. */
    fun stages(filename: String): Flow<Pair<PrintStage, String?>>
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

    /** The front camera when permitted and present, then the USB camera when one is connected (TransferActionProvider's rule). */
    fun loadSources(): List<CameraSource> = buildList {
        val granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (granted && context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) add(CameraSource.DEVICE_FRONT)
        if (ptpSource != null && CameraSource.PTP in TransferActionProvider(context, 2).invoke() as List<*>) add(CameraSource.PTP)
    }

    fun openCamera(source: CameraSource): FrameSource = when (source) {
        CameraSource.DEVICE_FRONT -> DeviceCameraSource(context, lifecycleFlow.value?.let { l -> object : LifecycleOwner { override val lifecycle = l } })
        CameraSource.PTP -> ptpSource!!.invoke()
    }

    companion object {
        /**
         * Templates come from the cloud (GalleryApiService) into the cache; presets and print jobs from the
         * cloud print repository, the picture going through the on-disk upload queue (the order in its file
         * name, CoroutineTasks.printCloud). The USB source is the process-wide camera session's live view.
         */
        fun create(context: Context): PrivaRioDependencies {
            val cache = TemplateCache(File(context.filesDir, "privario_templates"))
            val printing = CloudPrintRepository(context.applicationContext)
            val uploads = CloudUploadQueueManager(context.applicationContext, object : CloudUploader {
                override suspend fun uploadFrame(bytes: ByteArray, frameKey: String, onProgress: ((Float) -> Unit)?): Boolean =
                    CoroutineTasks().printCloud(frameKey, printing, bytes) { onProgress?.invoke(it) }
            })
            val queue = object : PrintQueue {
                override suspend fun enqueue(bytes: ByteArray, filename: String) = uploads.enqueue(bytes, filename)

                override fun stages(filename: String) = combine(uploads.tasks_flow, printing.status, printing.errors) { tasks, status, errors ->
                    val task = tasks.lastOrNull { it.filename == filename }
                    when {
                        status[filename] == "printed" -> PrintStage.PRINTED to null
                        status[filename] == "claimed" -> PrintStage.CLAIMED to null
                        status[filename] == "accepted" -> PrintStage.ACCEPTED to null
                        status[filename] == "failed" -> PrintStage.FAILED to null
                        task?.status == UploadStatus.UPLOADING -> PrintStage.UPLOADING to null
                        errors[filename] != null -> PrintStage.FAILED to errors[filename]
                        else -> PrintStage.QUEUED to null
                    }
                }
            }
            return PrivaRioDependencies(
                context.applicationContext,
                DataLoader(cache, CloudTemplateFetcher(cache) { NetworkHolder.galleryApi().getPrivaRioTemplates() }),
                printing,
                { UsbCameraSource(LiveViewController(CoroutineUtils.state())) },
                queue,
                PipelineHelper(),
            )
        }
    }
}
