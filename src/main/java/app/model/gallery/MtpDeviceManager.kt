package app.model.gallery

import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import app.camera.PhotoInfo
import app.camera.session.CameraManager
import app.photo.util.PhotoUtils
import com.example.paimalink.ui.screen.MtpStorageInfo
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The camera's card as an MTP device, for the import screen. Either the device is opened over MTP
 * (android.mtp), or, when the PTP session stays in charge of the camera, its session serves the
 * reads ([cachedRootInfo]). Device calls hold [openMutex].
 */
class MtpDeviceManager(private val context: Context) {
    val openMutex = Mutex()
    var device: MtpDevice? = null
        internal set
    /** The PTP session lent to the import instead of a second open of the device. */
    var cachedRootInfo: CameraManager? = null
        private set

    /** True while [reset] waits for or holds the device; a batch thumbnail load stops early then. */
    @Volatile
    var closing = false
        private set
    private var connection: UsbDeviceConnection? = null

    private val usbManager: UsbManager?
        get() = context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** Attached devices with a still-image (PTP/MTP) interface. */
    fun findMtpDevices(): ArrayList<UsbDevice> {
        val devices = usbManager?.deviceList?.values ?: return ArrayList()
        return devices.filterTo(ArrayList()) { device ->
            (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }
        }
    }

    fun listDevices(): List<UsbDevice> = findMtpDevices()

    /** Opens [usbDevice] over MTP; an already open device is closed first. */
    suspend fun openDevice(usbDevice: UsbDevice): Boolean = openMutex.withLock {
        closeLocked()
        val manager = usbManager ?: return@withLock false
        val conn = manager.openDevice(usbDevice) ?: run {
            FileLogger.w(TAG, "无法打开 USB 设备: ${usbDevice.deviceName}")
            return@withLock false
        }
        val mtp = MtpDevice(usbDevice)
        if (!mtp.open(conn)) {
            FileLogger.w(TAG, "MTP 打开失败: ${usbDevice.deviceName}")
            conn.close()
            return@withLock false
        }
        connection = conn
        device = mtp
        FileLogger.i(TAG, "MTP 设备已打开: ${usbDevice.deviceName}")
        true
    }

    /**
     * Opens the device bound by [request]: a binding that keeps its PTP session reads through that
     * session; otherwise the device is opened over MTP.
     */
    suspend fun scanStorages(usbDevice: UsbDevice, request: DevicePredicate): Boolean {
        val manager = request.cameraManager
        if (manager != null && !manager.isTransportDead()) {
            openMutex.withLock {
                closeLocked()
                cachedRootInfo = manager
            }
            return true
        }
        return openDevice(usbDevice)
    }

    fun getDeviceInfo(): DeviceInfo? {
        cachedRootInfo?.let { return DeviceInfo(it.brand.displayName, it.deviceModel ?: "", "", it.firmwareVersion ?: "") }
        val info = device?.deviceInfo ?: return null
        return DeviceInfo(info.manufacturer ?: "", info.model ?: "", info.serialNumber ?: "", info.version ?: "")
    }

    suspend fun getStorages(): List<MtpStorageInfo> {
        cachedRootInfo?.let { manager ->
            val result = manager.transport.transaction(0x1004, expectData = true, timeoutMs = 5000)
            val data = result.data?.takeIf { result.isOk } ?: return emptyList()
            return CameraManager.parseUint32Array(data).map { MtpStorageInfo(it, "存储设备${it.toString(16).uppercase()}") }
        }
        return openMutex.withLock {
            val mtp = device ?: return@withLock emptyList()
            (mtp.storageIds ?: IntArray(0)).map { id ->
                val info = mtp.getStorageInfo(id)
                MtpStorageInfo(id, info?.description?.takeIf { it.isNotBlank() } ?: "存储设备${id.toString(16).uppercase()}")
            }
        }
    }

    /** Every photo of the bound device's storages, newest first. */
    suspend fun scanPhotos(request: DevicePredicate): List<PhotoInfo> {
        if (cachedRootInfo == null && device == null) {
            check(scanStorages(request.device, request)) { "无法连接到 MTP 设备" }
        }
        val photos = ArrayList<PhotoInfo>()
        for (storage in getStorages()) {
            photos += PhotoListLoader(this, storage.id) { }.load().orEmpty()
        }
        return photos.sortedByDescending { it.captureDate }
    }

    /** Emits the photos of [storageId] as they are found. */
    fun observeObjects(storageId: Int): Flow<PhotoInfo> = flow {
        val photos = PhotoListLoader(this@MtpDeviceManager, storageId) { }.load().orEmpty()
        for (photo in photos) emit(photo)
    }.flowOn(Dispatchers.IO)

    /**
     * Walks [parent]'s folders in [storageId] (-1 is the root), adding image files to [list];
     * [callback] runs after each photo found. DCIM system folders are skipped when asked.
     */
    suspend fun scanFolder(
        mtp: MtpDevice,
        storageId: Int,
        parent: Int,
        list: MutableList<PhotoInfo>,
        callback: (suspend CoroutineScope.() -> Unit)? = null,
        skipSystemFolders: Boolean = false,
    ) {
        val handles = mtp.getObjectHandles(storageId, 0, if (parent == -1) 0xFFFFFFFF.toInt() else parent) ?: return
        for (handle in handles) {
            val info = mtp.getObjectInfo(handle) ?: continue
            if (info.format == MtpConstants.FORMAT_ASSOCIATION) {
                if (skipSystemFolders && info.name.startsWith(".") || skipSystemFolders && info.name.equals("MISC", true)) continue
                scanFolder(mtp, storageId, handle, list, callback, skipSystemFolders)
                continue
            }
            if (!isImage(info.format, info.name)) continue
            list += PhotoInfo(
                objectHandle = handle.toLong() and 0xFFFFFFFFL,
                filename = info.name,
                size = info.compressedSizeLong,
                captureDate = info.dateCreated.takeIf { it > 0 } ?: info.dateModified,
                thumbnailData = null,
                format = info.format,
                storageId = storageId,
                parentHandle = info.parent.toLong() and 0xFFFFFFFFL,
            )
            callback?.let { coroutineScope { it() } }
        }
    }

    /**
     * The lent PTP session's listing of [storageId]: GetObjectHandles (0x1007) over the whole
     * storage, then each object's info; image files are emitted, [callback] runs after each.
     */
    suspend fun emitRootMetadata(
        collector: FlowCollector<PhotoInfo>,
        root: CameraManager,
        storageId: Int,
        callback: (suspend CoroutineScope.() -> Unit)?,
    ) {
        val result = root.transport.transaction(0x1007, intArrayOf(storageId, 0, 0), expectData = true, timeoutMs = 10000)
        val data = result.data?.takeIf { result.isOk } ?: return
        for (handle in root.parseObjectHandles(data)) {
            val info = root.fetchObjectInfoAsync(handle) ?: continue
            if (info.formatCode == MtpConstants.FORMAT_ASSOCIATION || !isImage(info.formatCode, info.name)) continue
            collector.emit(PhotoInfo(handle, info.name, info.size, 0L, null, format = info.formatCode, storageId = info.storageId))
            callback?.let { coroutineScope { it() } }
        }
    }

    /** Thumbnails of [photos], keyed by object handle; [callback] gets (loaded, total). */
    suspend fun loadAllObjects(photos: List<PhotoInfo>, callback: (Int, Int) -> Unit): Map<Int, Bitmap> {
        var loaded = 0
        return BatchThumbnailLoader(this, ArrayList(photos)) { callback(++loaded, photos.size) }.load()
    }

    /** One photo's thumbnail, decoded (null when there is none). */
    suspend fun getThumbnail(photo: PhotoInfo): Bitmap? = PhotoFetcher(1, this, photo).fetch() as? Bitmap

    suspend fun readOriginal(photo: PhotoInfo): ByteArray? = PhotoFetcher(0, this, photo).fetch() as? ByteArray

    /** Drops the open device (or the lent session); true when something was open. */
    suspend fun reset(): Boolean {
        closing = true
        try {
            return openMutex.withLock { closeLocked() }
        } finally {
            closing = false
        }
    }

    /** True while a device or a lent session is there to read from. */
    suspend fun loadObjects(): Boolean = openMutex.withLock { device != null || cachedRootInfo != null }

    suspend fun disconnect() {
        reset()
        FileLogger.i(TAG, "MTP 连接已断开")
    }

    /** Lumix keeps its PTP session; its import ends by dropping the lent session here. */
    fun closeLumixConnection() {
        cachedRootInfo = null
    }

    private fun closeLocked(): Boolean {
        val wasOpen = device != null || cachedRootInfo != null
        try {
            device?.close()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            FileLogger.w(TAG, "关闭 MTP 设备失败: ${e.message}")
        }
        connection?.close()
        device = null
        connection = null
        cachedRootInfo = null
        return wasOpen
    }

    private fun isImage(format: Int, name: String): Boolean =
        format == MtpConstants.FORMAT_EXIF_JPEG || format == MtpConstants.FORMAT_JFIF ||
            name.substringAfterLast('.', "").uppercase() in IMAGE_EXTENSIONS

    private companion object {
        const val TAG = "MTPDeviceManager"
        val IMAGE_EXTENSIONS = setOf("JPG", "JPEG", "HEIF", "HIF", "NEF", "CR2", "CR3", "ARW", "RAF", "RW2", "ORF", "DNG")
    }
}
