package app.camera3

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.network.NetworkHolder
import app.photo.util.CloudNetState
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Guards a cloud-gallery destination: whether uploads may run now (network, the Wi-Fi-only setting,
 * the phone binding), whether the gallery answered as usable, and the housekeeping of its
 * persisted upload queue ("upload_queue_cloud_<id>").
 */
class CloudAlbumVerifier(val appContext: Context, val gallery: CloudGallery) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val binding = BindingManager.getInstance(appContext)
    private val queuePrefs = appContext.getSharedPreferences("upload_queue_cloud_${gallery.galleryId}", Context.MODE_PRIVATE)

    /** The first online flag the network reported; null until then. */
    val checkingState = MutableStateFlow<Boolean?>(null)

    /** Uploads may run now. */
    val busyState = MutableStateFlow(false)
    val busyFlow: StateFlow<Boolean> = busyState.asStateFlow()

    /** The gallery check: true usable, false refused by the cloud, null not known. */
    val verifiedState = MutableStateFlow<Boolean?>(null)
    val verifiedFlow: StateFlow<Boolean?> = verifiedState.asStateFlow()
    private val resolvedState = MutableStateFlow(false)
    val resolvedFlow: StateFlow<Boolean> = resolvedState.asStateFlow()

    val authFlow: StateFlow<ConnectionState> =
        combine(binding.credentialStateView, binding.accessValidStateView) { credential, valid ->
            if (credential != null && valid) ConnectionState.AVAILABLE else ConnectionState.Needed
        }.stateIn(scope, SharingStarted.Eagerly, ConnectionState.Needed)

    private val uploadPrefs = MutableStateFlow(UploadSettings.getSettings(appContext))

    private val netState = callbackFlow {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(CloudNetState(
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                ))
            }

            override fun onLost(network: Network) {
                trySend(CloudNetState(false, false))
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }

    init {
        scope.launch {
            combine(netState, uploadPrefs, authFlow, BlockAvailabilityFunction(this@CloudAlbumVerifier, null)
                as suspend (CloudNetState, CloudUploadPrefs, ConnectionState) -> Boolean)
                .collect(SessionFlowCollector(0, this@CloudAlbumVerifier))
        }
        refreshTarget()
    }

    /** Stops watching the network and the binding; the view model calls it when it is cleared. */
    fun close() = scope.cancel()

    fun isTargetAvailable(): Boolean = busyState.value && verifiedState.value != false

    /** Reloads the upload settings and checks the binding and the gallery again. */
    fun refreshTarget() {
        uploadPrefs.value = UploadSettings.getSettings(appContext)
        scope.launch { validateAlbum() }
    }

    suspend fun validateAlbum() {
        try {
            binding.refresh(appContext)
            val response = NetworkHolder.galleryApi().getPhoneGallery(gallery.galleryId) as Response<*>
            val code = response.code()
            when {
                response.isSuccessful -> verifiedState.value = true
                // 401 is the binding, not the gallery: the verdict stays open.
                code != 401 && code in 400..499 -> verifiedState.value = false
            }
            FileLogger.i("CloudTransferSession", "云相册校验: ${gallery.galleryId}, HTTP $code")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w("CloudTransferSession", "云相册校验失败: ${e.message}")
        } finally {
            resolvedState.value = true
        }
    }

    /** Drops the uploaded tasks from the persisted queue. */
    suspend fun clearCompletedTasks() = editTasks { tasks -> tasks.filter { it.status != UploadStatus.UPLOADED } }

    /** Gives failed tasks their retries back. */
    suspend fun resetExhaustedTasks() = editTasks { tasks ->
        tasks.map { if (it.status == UploadStatus.FAILED) it.copy(retryCount = 0) else it }
    }

    private suspend fun editTasks(edit: (List<UploadTaskRecord>) -> List<UploadTaskRecord>) = withContext(Dispatchers.IO) {
        val json = queuePrefs.getString("all_tasks", null) ?: return@withContext
        val type = object : TypeToken<List<UploadTaskRecord>>() {}.type
        val tasks = runCatching { Gson().fromJson<List<UploadTaskRecord>>(json, type) }.getOrNull() ?: return@withContext
        val edited = edit(tasks)
        if (edited != tasks) queuePrefs.edit().putString("all_tasks", Gson().toJson(edited)).commit()
    }
}
