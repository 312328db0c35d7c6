/*
 * Builds the transfer stage from the target it is given. A LanComputer target gives server mode
 * with a PC monitor and a template controller. A CloudGallery target gives cloud mode with a
 * verifier, its own upload source and per-gallery queue keys. Photos enter through updatePhotoList
 * or loadImportedPhotos, are sorted by combining with sortByCaptureTime, and are mapped to their
 * positions. Upload progress is collected in viewModelScope from construction onward. onCleared
 * stops FTP, closes the verifier and resets MTP on a scope that outlives viewModelScope.
 */
package transfer

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.camera.UsbCameraSession
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoSyncState
import app.camera3.BindingManager
import app.camera3.CameraFeatureRecorder
import app.camera3.CloudAlbumVerifier
import app.camera3.CloudGallery
import app.camera3.CloudUploadSource
import app.camera3.LanComputer
import app.camera3.PcConnectionMonitor
import app.camera3.PhotoUploadManager
import app.camera3.PhotoUploader
import app.camera3.ServerConnectionCacheManager
import app.camera3.ImportLockToken
import app.camera3.TemplateCatalogController
import app.camera3.TransferListener
import app.camera3.UploadQueueManager
import app.cloud.CloudAlbumApi
import app.drawer.DrawerState
import app.mtp.importer.ImportState
import app.camera3.PhotoMetadataCacheManager as ItemLoader
import app.model.gallery.MtpDeviceManager
import app.photo.util.DiagnosticUtil
import app.transfer3.PhotoCacheManager
import com.example.paimalink.ftp.FtpServerManager
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.dialog.pcMonitorInitializer

/**
 * 传输阶段 ViewModel
 */
class TransferViewModel(
    val appContext: Context,
    cameraService: UsbCameraSession,
    target: TransferListener,
    metadataCacheManager: ItemLoader
) : ViewModel() {

    // ========== 常量 ==========

    companion object {
        // 不随 viewModelScope 取消的 IO 作用域（用于 onCleared 后的清理）
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    // ========== 核心依赖 ==========

    // ✅ 检测传输模式：LAN服务器 or 云相册
    private val lanSource = (target as? LanComputer)
    // 非 LAN 模式时名称为「未知」
    val sourceName = lanSource?.serverIp ?: "未知"

    // ✅ 云相册模式专用：提取 CloudGallery 和创建 CloudAlbumVerifier
    private val cloudGallery = target as? CloudGallery
    /**
     * This is null unless the target is a CloudGallery, and every later cloud-only branch checks
     * it. Kotlin runs property initializers and init blocks from top to bottom, so it must stay
     * declared above them.
     */
    val cloudVerifier = cloudGallery?.let { CloudAlbumVerifier(appContext, it) }

    // ✅ 云相册模式日志
    init {
        if (cloudVerifier != null) {
            FileLogger.i("CloudTransferSession", "USB 传输目的地为云相册: ${cloudVerifier.gallery.galleryId}")
            // The two cleanup calls run in separate coroutines, so their order relative to each
            // other is not fixed.
            viewModelScope.launch { cloudVerifier.clearCompletedTasks() }
            viewModelScope.launch { cloudVerifier.resetExhaustedTasks() }
        }
    }

    // ✅ 照片下载管理器：优先使用相机会话已有的实例，否则新建
    val cloudPhotoSource =
        cameraService.getDownloadRegistry() ?: PhotoCacheManager(appContext)

    // ✅ Wi-Fi 上传管理器
    // 云相册模式下使用云相册上传源和独立的队列配置
    val uploadManager = if (cloudVerifier != null) {
        // Both CloudAlbumApi instances and the prefs key include this id, so each gallery keeps
        // separate queue state. For example, a gallery id of g1 gives the key
        // photo_upload_prefs_cloud_g1.
        val galleryId = cloudVerifier.gallery.galleryId
        val applicationContext = cloudVerifier.appContext.applicationContext!!
        PhotoUploadManager(
            context = cloudVerifier.appContext,
            sourceName = "未知",
            // ✅ 使用装饰器包装云相册上传源
            contentProvider = PhotoUploader(
                CloudUploadSource(
                    { cloudVerifier.isTargetAvailable() },
                    CloudAlbumApi(applicationContext, galleryId, true),
                    CloudAlbumApi(applicationContext, galleryId, false),
                    null
                )
            ),
            queuePrefsKey = "photo_upload_prefs_cloud_$galleryId",
            onUploadFinished = { cloudVerifier.refreshTarget() },
        )
    } else {
        // 服务器模式：无额外参数
        PhotoUploadManager(appContext, sourceName)
    }

    // ✅ 支持自动续传的上传队列（持久化）
    val uploadQueue = cloudVerifier?.let {
        // Cloud mode stores the queue under a per-gallery key and passes no monitor. Server mode
        // passes a ServerConnectionCacheManager for sourceName and no custom key. uploadManager
        // must already be built, because both branches pass it in.
        UploadQueueManager.helper.createUploadQueueManager(
            context = appContext,
            manager = uploadManager,
            queuePrefsKey = "upload_queue_cloud_${it.gallery.galleryId}"
        )
    } ?: UploadQueueManager.helper.createUploadQueueManager(
        context = appContext,
        manager = uploadManager,
        monitor = ServerConnectionCacheManager(appContext, sourceName)
    )

    // ✅ PC 连接监控：仅 LAN 模式创建
    val pcConnection: PcConnectionMonitor? = if (lanSource != null) {
        // This is built only in LAN mode, and only after uploadQueue exists, because the queue is
        // passed to the initializer.
        ImportLockToken.locked(pcMonitorInitializer(uploadQueue))
    } else null


    // ✅ LAN 模式的模板目录控制器
    val transferService: TemplateCatalogController? = if (lanSource != null) {
        // The two TransferInvoker callbacks keep a reference to this ViewModel and read
        // uploadQueue and sourceName only when called. Kind 0 answers whether the queue is online,
        // and kind 1 returns a session for sourceName.
        TemplateCatalogController(
            appContext.applicationContext,
            CameraFeatureRecorder.templateStore(appContext),
            viewModelScope,
            TransferInvoker(this, 0) as () -> Boolean,
            TransferInvoker(this, 1)
        )
    }
    else null


    // ========== FTP 服务 ==========

    val ftpServer = FtpServerManager(appContext, cloudPhotoSource)

    // ========== MTP 客户端 ==========

    val mtpClient = MtpDeviceManager(appContext)

    init {
        LinkedHashMap<Any, Any>()
        MutableStateFlow(false)
    }

    // SharedPreferences 设置访问
    private val prefs = appContext.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)

    // ========== 本地数据 ==========

    // 照片列表
    private val _photoList = MutableStateFlow<List<GridPhotoItem>>(emptyList())

    // 选中的照片
    private val _selectedIndex = MutableStateFlow(-1)
    /**
     * This stays at -1 until selectItem first runs. clearSelectedItem resets only the item, so the
     * last index survives after leaving preview.
     */
    val selectedIndexFlow = _selectedIndex.asStateFlow()

    private val _selectedItem = MutableStateFlow<GridPhotoItem?>(null)
    val selectedItemFlow = _selectedItem.asStateFlow()

    private val _currentTask = MutableStateFlow<CurrentPhoto?>(null)
    val currentTaskFlow = _currentTask.asStateFlow()

    init {
        MutableStateFlow(null)
        MutableStateFlow(false)
        MutableStateFlow("")
        MutableStateFlow(0)
        MutableStateFlow(0)
        MutableStateFlow(false)
        MutableStateFlow(false)
    }

    // UI 状态
    private val _uiState = MutableStateFlow(PhotoSyncState())
    val uiStateFlow = _uiState.asStateFlow()

    init {
        MutableStateFlow(0L)
    }

    /**
     * Both values are read once when the ViewModel is built, and these vals are never refreshed
     * afterwards.
     */
    val rootPath = DiagnosticUtil.getLocalIpAddress(appContext)
    val ftpStartedWifiName = DiagnosticUtil.getWifiSsid(appContext)

    // 设备信息弹窗：应用版本与当前绑定账号
    val appVersion: String? = DiagnosticUtil.getAppVersion(appContext)
    /**
     * This is a getter, so each read takes the current credential state. It yields null when there
     * is no state or no account name.
     */
    val currentUserId: String? get() = BindingManager.getInstance(appContext).credentialStateView.value?.accountName

    init {
        MutableStateFlow(false)
    }

    // 行列数
    val columnCount = MutableStateFlow(0)

    // ========== 上传进度代理 ==========
    val uploadProgressFlow = uploadQueue.statsFlow

    init {
        MutableStateFlow(emptyList<Any>())
        MutableStateFlow(emptySet<Any>())
        MutableStateFlow(false)
        MutableStateFlow(null)
        ftpServer.ftpStatus
        ftpServer.receivedPhotos
        MutableStateFlow("")
        MutableStateFlow(emptyList<Any>())
        MutableStateFlow(null)
        MutableStateFlow(emptyList<Any>())
        MutableStateFlow(false)
        MutableStateFlow("")
    }

    // ========== 额外设置 ==========

    private val autoTransferEnabled = MutableStateFlow(prefs.getBoolean("auto_transfer_enabled", false))

    // 照片排序方式：true=按拍摄时间, false=按下载时间
    val sortByCaptureTime = MutableStateFlow(prefs.getBoolean("sort_by_capture_time", false))

    /**
     * Falls back to 3x3 both when the key is missing and when getString returns null.
     */
    private val numberGridLayout = MutableStateFlow(prefs.getString("number_grid_layout", "3x3") ?: "3x3")
    private val zeroButtonAtStart = MutableStateFlow(prefs.getBoolean("zero_button_at_start", false))
    private val stayInLargeImageMode = MutableStateFlow(prefs.getBoolean("stay_in_large_image_mode", true))
    private val autoNextPhoto = MutableStateFlow(prefs.getBoolean("auto_next_photo", true))

    init {
        MutableStateFlow(true)
        MutableStateFlow(0)
        MutableStateFlow(DrawerState.DEFAULT)
        MutableStateFlow(false)
        MutableStateFlow(0L)
    }

    // 排序后照片列表
    private val sortedPhotos = combine(_photoList, sortByCaptureTime) { photos, byCaptureTime ->
        PhotoSortSuspendAction().sort(photos, byCaptureTime)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // 照片在排序列表中的位置
    private val photoIndex = sortedPhotos.map { photos ->
        photos.withIndex().associate { (index, photo) -> photo to index }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // ========== 初始化 ==========

    init {
        // 收集上传进度
        viewModelScope.launch { TransferSuspendAction(this@TransferViewModel, 0).run() }
        MutableStateFlow(ImportState())
    }

    /**
     * viewModelScope is already cancelled by the time onCleared runs. The MTP reset is therefore
     * launched on the companion IO scope, which has a SupervisorJob and is never cancelled here.
     * The FTP stop and the verifier close run synchronously before that launch.
     */
    override fun onCleared() {
        ftpServer.stopServer()
        cloudVerifier?.close()
        // 断开 MTP 连接（在独立作用域中执行，不受 viewModelScope 取消影响）
        scope.launch { TransferSuspendAction(this@TransferViewModel, 1).run() }
        FileLogger.i("TransferViewModel", "ViewModel cleared")
    }

    // ========== 公开 API ==========

    /**
     * 清空选中项（退出大图预览时）
     */
    fun clearSelectedItem() {
        // Only the item is cleared, and selectedIndexFlow keeps its last value.
        _selectedItem.value = null
    }

    /**
     * 设置选中项（进入大图预览时）
     */
    fun selectItem(item: GridPhotoItem, index: Int) {
        // Item and index are written in two separate updates, so a collector can briefly see the
        // new item paired with the old index.
        _selectedItem.value = item
        _selectedIndex.value = index
    }

    /**
     * 更新当前任务（大图预览）
     */
    fun setCurrentTask(photo: CurrentPhoto?) {
        // Passing null marks that no large-image task is active. The TransferInvoker default
        // branch does this when returning to the grid.
        _currentTask.value = photo
    }

    /**
     * 更新照片列表
     */
    fun updatePhotoList(items: List<GridPhotoItem>) {
        // Replacing the list re-runs sortedPhotos and photoIndex while they have subscribers. Both
        // stop 5 seconds after their last subscriber leaves and restart from empty defaults. If
        // two equal items appear, associate keeps the later position in photoIndex.
        _photoList.value = items
    }

    /**
     * 重新读取已导入手机缓存的照片（清理缓存、删除照片之后），按拍摄时间从新到旧
     */
    suspend fun loadImportedPhotos() {
        // The key listing and metadata reads run on the IO dispatcher. mapNotNull drops any key
        // whose metadata lookup returns null, so the result can be shorter than the key set.
        val items = withContext(Dispatchers.IO) {
            cloudPhotoSource.keys().mapNotNull { key ->
                cloudPhotoSource.getMetadata(key)?.let {
                    // Each key is stored as restoredCacheKey, which ties the grid item back to its
                    // cache entry.
                    GridPhotoItem(
                        it.objectHandle, it.filename, it.rating, it.doNotPrint, it.captureDate, it.downloadTime,
                        it.storageId, it.cameraSessionId, it.sourceGeneration, sizeBytes = it.size,
                        identity = it.identity, restoredCacheKey = key
                    )
                }
            }
        }
        // This sets newest capture first. For example, capture dates 3, 1 and 2 become 3, 2, 1.
        // sortedPhotos, the only reader shown, then re-sorts the list by the current mode.
        updatePhotoList(items.sortedByDescending { it.captureDate })
    }

    /**
     * 更新 UI 状态
     */
    fun updateUiState(newState: PhotoSyncState) {
        // The value is written only when the new state is unequal by equals, so resending an equal
        // state changes nothing for collectors.
        val current = _uiState
        val currentState = current.value
        val merged = newState
        if (currentState != merged) current.value = merged
    }

}
