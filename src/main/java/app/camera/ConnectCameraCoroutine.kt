/*
 * Connects the service to an attached USB camera. initCamera picks the first attached device that
 * has a still-image interface or a known vendor ID, checks permission, waits for earlier cleanup,
 * sets busyFlag and then calls connectCamera. connectCamera builds a brand-specific manager, opens
 * the USB connection, finds endpoints, claims the interface, initialises the transport and reads
 * device info, and only after that publishes the camera and starts event listening. Each failing
 * step writes a status text and clears busyFlag, and the finally block undoes whatever was set up
 * when the connected flag was never reached. DeviceCallbacks and ProbeRequestBlock are callbacks
 * handed to the managers that route transport death and Lumix RAM captures back into the service.
 */
package app.camera

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import app.channel.EventType
import app.camera.event.CaptureEvent
import app.camera.session.CameraBrandConfig
import app.camera.session.CanonCameraManager
import app.camera.session.CameraManager
import app.camera.session.LumixCameraSession
import app.camera.session.LumixStateStore
import app.camera.session.NikonCameraManager
import app.camera.session.PtpCamera
import app.camera.session.SonyCameraManager
import app.camera3.SonyPhotoFetchService
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The session's Sony buffer-fetch service (kept here until SonyPhotoFetchService is in the build with UsbCameraSession). */
private val sonyPhotoFetchServices = java.util.WeakHashMap<UsbCameraSession, SonyPhotoFetchService>()
/**
 * Attaches a fetch service to a session without a field on UsbCameraSession. The WeakHashMap holds
 * the session key weakly, so an entry can disappear once the session is no longer reachable.
 * Assigning null removes the entry rather than storing null.
 */
internal var UsbCameraSession.sonyPhotoFetchService: SonyPhotoFetchService?
    get() = sonyPhotoFetchServices[this]
    set(value) { if (value == null) sonyPhotoFetchServices.remove(this) else sonyPhotoFetchServices[this] = value }

/**
 * 连接相机
 *
 * 执行相机连接流程：创建管理器 → 打开 USB 连接 → 查找端点 → 声明接口 →
 * 初始化相机处理器 → 获取设备信息 → 启动事件监听 → 发送连接事件。
 * 未成功连接时在 finally 中清理管理器、接口与连接。
 */
internal suspend fun UsbCameraSession.connectCamera(device: UsbDevice, reconnect: Boolean): Boolean {
    // cam, connection and intf are declared outside the try so that finally can release exactly
    // what was set up before a failure. Each stays null until its own step has succeeded.
    var cam: CameraManager? = null
    var connection: android.hardware.usb.UsbDeviceConnection? = null
    var intf: android.hardware.usb.UsbInterface? = null
    // Set only just before the successful return. While it is false, finally treats the attempt as
    // failed and tears everything down, including on cancellation.
    var connected = false
    try {
        // 步骤 1: 创建对应的相机管理器
        FileLogger.i(logTag, "步骤 1: 创建相机管理器")
        val brand = CameraBrand.fromValue(device.vendorId)
        // Gives a brand-level mode first. For Sony this is replaced by the mode the manager
        // resolves during transport setup.
        connectMode = modeName(brand)
        // Generic PTP brands share PtpCamera with a per-brand config, and OM_SYSTEM reuses the
        // OLYMPUS config.
        val manager = when (brand) {
            CameraBrand.CANON -> CanonCameraManager(device)
            CameraBrand.NIKON -> NikonCameraManager(device)
            CameraBrand.SONY -> SonyCameraManager(device).also { it.setUnsupportedCallback(CameraStatusTask(0, this)) }
            CameraBrand.LOGITECH -> PtpCamera(device, CameraBrand.LOGITECH, CameraBrandConfig.LOGITECH)
            CameraBrand.OLYMPUS -> PtpCamera(device, CameraBrand.OLYMPUS, CameraBrandConfig.OLYMPUS)
            // Both LUMIX and PANASONIC get a LumixCameraSession whose image reader, state store,
            // cache folder and listeners all point back at this service.
            CameraBrand.LUMIX, CameraBrand.PANASONIC -> LumixCameraSession(
                device = device,
                imageReader = ProbeRequestBlock(this),
                reporter = LumixStateStore(context),
                file = context.cacheDir,
                handleChangedListener = CardContentLambdas(this),
                sessionLostCallback = CameraStatusTask(1, this)
            )
            CameraBrand.RICOH -> PtpCamera(device, CameraBrand.RICOH, CameraBrandConfig.RICOH)
            CameraBrand.HASSELBLAD -> PtpCamera(device, CameraBrand.HASSELBLAD, CameraBrandConfig.HASSELBLAD)
            CameraBrand.OM_SYSTEM -> PtpCamera(device, CameraBrand.OM_SYSTEM, CameraBrandConfig.OLYMPUS)
            else -> {
                FileLogger.e(logTag, "不支持该品牌: ${brand.displayName()}")
                connectStatus.value = "不支持的相机"
                busyFlag.value = false
                return false
            }
        }
        // The manager is published before the USB connection exists, so bindCameraManager and the
        // listeners see it from the start. finally clears session again only if it still points at
        // this manager.
        session = manager
        bindCameraManager()
        // From here on, any failure makes finally call disconnect on this manager.
        cam = manager
        manager.setDeviceListener(DeviceCallbacks(this, device, 1))
        manager.setManagerListener(ManagerCallbacks(this, manager, device, 1))
        FileLogger.i(logTag, "步骤 1 完成: 创建了${brand.displayName()}管理器, serviceInstanceId=$serviceInstanceId, connectMode=$connectMode, deviceName=${device.deviceName}")

        // 步骤 2: 打开USB连接
        FileLogger.i(logTag, "步骤 2: 打开 USB 设备连接")
        connection = openDevice(usbDevice = device)
        if (connection == null) {
            FileLogger.e(logTag, "无法打开 USB 设备: stage=openDevice, serviceInstanceId=$serviceInstanceId, deviceName=${device.deviceName}, vendorId=0x${"%04X".format(device.vendorId)}, productId=0x${"%04X".format(device.productId)}")
            connectStatus.value = "连接失败"
            busyFlag.value = false
            return false
        }
        // Recorded on the service so that later steps and the manager share them. finally resets
        // each one only while it still equals this attempt's value, which leaves a newer attempt's
        // values in place.
        setConnection(connection)
        setDevice(device)
        FileLogger.i(logTag, "步骤 2 完成: USB 设备已打开")

        // 步骤 3: 查找通信端点
        FileLogger.i(logTag, "步骤 3: 查找通信端点")
        val ep = findEndpoints(device = device)
        if (ep == null) {
            FileLogger.e(logTag, "无法找到通信端点: stage=endpointValidation, serviceInstanceId=$serviceInstanceId, deviceName=${device.deviceName}")
            connectStatus.value = "端点查找失败"
            busyFlag.value = false
            return false
        }
        FileLogger.i(logTag, "步骤 3 完成: 端点已找到")

        // 步骤 4: 声明USB接口
        FileLogger.i(logTag, "步骤 4: 声明 USB 接口")
        // The interface to claim comes from the endpoint search, so it is the one that owns the
        // endpoints used below.
        val claimTarget = ep.intf
        if (!claimInterfaceWithRetry(connection, usbInterface = claimTarget, device = device)) {
            FileLogger.e(logTag, "无法声明接口: stage=claimInterface, serviceInstanceId=$serviceInstanceId, deviceName=${device.deviceName}, interfaceId=${claimTarget.id}, vendorId=0x${"%04X".format(device.vendorId)}, productId=0x${"%04X".format(device.productId)}，可能存在其他连接实例占用接口")
            connectStatus.value = "接口声明失败"
            busyFlag.value = false
            return false
        }
        // 仅在声明成功后记录接口，失败时清理阶段才会释放它
        intf = claimTarget
        FileLogger.i(logTag, "步骤 4 完成: 接口已声明")

        // 步骤 5: 初始化相机处理器
        FileLogger.i(logTag, "步骤 5: 初始化相机处理器")
        try {
            // The manager receives the bulk in, bulk out and interrupt endpoints on the opened
            // connection. A false result aborts the connection before any device info is read.
            val ok = manager.initializeTransport(connection, ep.endpointIn, ep.endpointOut, ep.endpointInterrupt)
            if (!ok) {
                FileLogger.e(logTag, "相机处理器初始化失败")
                connectStatus.value = "初始化失败"
                busyFlag.value = false
                return false
            }
            // The Sony manager settles its actual connect mode during transport initialisation, so
            // the mode is read only after it.
            if (manager is SonyCameraManager) {
                connectMode = manager.resolvedConnectMode.name
                FileLogger.i(logTag, "Sony自动识别连接模式: $connectMode")
            }

            // 步骤 5: 获取设备信息（固件版本）
            FileLogger.i(logTag, "步骤 5: 获取设备信息（固件版本）")
            FileLogger.i(logTag, "🔍 [状态追踪] 开始获取设备信息，当前连接状态: ${connectStatus.value}")
            val model = manager.deviceModel
            val firmware = manager.firmwareVersion
            FileLogger.i(logTag, "🔍 [状态追踪] 设备信息获取完成: 型号=$model, 固件=$firmware")

            // ✅ 检查 GetDeviceInfo 是否全空（表明 PTP session 被干扰）
            if (model == null && firmware == null) {
                FileLogger.e(logTag, "❌ GetDeviceInfo 返回全空，可能是 PTP 会话被干扰")
                connectStatus.value = "设备信息获取失败"
                busyFlag.value = false
                return false
            }

            // Reading serialNumber can throw, for example a SecurityException after unplugging. A
            // failure leaves sn null instead of aborting the connection.
            var sn: String? = null
            try { sn = device.serialNumber } catch (se: SecurityException) {
                FileLogger.w(logTag, "⚠️ 无法获取设备序列号（可能设备已断开）: ${se.message}")
            } catch (e: Exception) { FileLogger.w(logTag, "⚠️ 获取设备序列号异常: ${e.message}") }
            // The model falls back first to the USB product name and then to a fixed placeholder.
            // For example, a null model with productName "X" gives "X".
            val cameraInfo = CameraInfo(
                vendor = brand,
                model = model ?: (device.productName ?: "未知型号"),
                serialNumber = sn,
                firmwareVersion = firmware,
                device = device
            )

            // 确认本实例仍持有 PTP owner 后才继续
            if (setCameraInfo(device)) {
                // Nikon restarts its session here, before runtimeSubmit. Other brands restart only
                // later, after busyFlag has been cleared.
                if (brand == CameraBrand.NIKON) {
                    restartSession()
                }
            } else {
                FileLogger.e(
                    logTag,
                    "连接成功前发现其他PTP owner已占用，放弃本次连接: serviceInstanceId=$serviceInstanceId, deviceName=${device.deviceName}"
                )
                connectStatus.value = "相机已被其他页面连接"
                busyFlag.value = false
                return false
            }
            // The runtime must be submitted successfully before any event listening starts. A
            // failure here still counts as a failed connect.
            if (!manager.runtimeSubmit()) {
                FileLogger.e(logTag, "相机 runtime 提交失败，禁止启动事件监听")
                connectStatus.value = "初始化提交失败"
                busyFlag.value = false
                return false
            }

            // Only when reconnect is true are photoStore and the status text updated and the
            // status event emitted. When it is false, the current status is left untouched.
            if (reconnect) {
                photoStore.value = cameraInfo
                FileLogger.i(logTag, "🔍 [状态追踪] 设置连接状态: ${connectStatus.value} -> 已连接")
                connectStatus.value = "已连接"
            } else {
                FileLogger.i(logTag, "Sony legacy MTP handoff静默重建完成，保持主页面连接状态")
            }
            // On this success path, busyFlag is cleared before the event listener starts.
            busyFlag.value = false

            // 7. 启动事件监听
            FileLogger.i(logTag, "🎧 启动事件监听器...")
            if (brand != CameraBrand.NIKON) { restartSession() }
            FileLogger.i(logTag, "✓ 相机已成功连接: ${cameraInfo.brand.displayName()} ${cameraInfo.model} (固件: ${cameraInfo.firmwareVersion ?: "未知"})")

            if (cameraInfo.brand == CameraBrand.SONY) {
                // Resumes a fetch service only if one was attached to this session earlier.
                // Otherwise nothing happens.
                sonyPhotoFetchService?.let {
                   it.resumeService()
                }
            }

            // 发送连接事件
            if (reconnect) {
                FileLogger.i(logTag, "步骤 6: 发送连接事件")
                connectionFlow.emit(CaptureEvent(type = EventType.DEVICE_STATUS_CHANGED, propertyCode = 0x4001))
            }
            // Set immediately before returning, so finally skips all cleanup.
            connected = true
            return true
        } catch (e: CancellationException) {
            FileLogger.i(logTag, "相机初始化协程已取消，交由 finally 清理连接")
            throw e
        } catch (e: SecurityException) {
            FileLogger.e(logTag, "❌ 初始化过程中设备权限丢失（可能已断开）", e)
            connectStatus.value = "设备已断开"
            busyFlag.value = false
            return false
        } catch (e: Exception) {
            FileLogger.e(logTag, "❌ 初始化过程中发生异常", e)
            connectStatus.value = "初始化异常: ${e.message}"
            busyFlag.value = false
            return false
        }
    } catch (e: CancellationException) {
        // These outer handlers cover steps 1 to 4, which run outside the inner try. Cancellation
        // is rethrown here as well.
        FileLogger.i(logTag, "连接相机协程已取消，交由 finally 清理连接")
        throw e
    } catch (e: Exception) {
        FileLogger.e(logTag, "连接相机失败", e)
        connectStatus.value = "连接异常: ${e.message}"
        busyFlag.value = false
        return false
    } finally {
        // 未成功连接时清理（supportsMultiPacket 的管理器自行持有接口与连接）
        if (!connected) {
            // Runs on every exit where connected is still false. The listener job is cancelled
            // first so that it stops using the connection being torn down.
            eventListenerJob?.cancel()
            try {
                // NonCancellable lets the suspending disconnect finish even when the coroutine was
                // cancelled. An error here is only logged so that the remaining cleanup still
                // runs.
                withContext(NonCancellable) { cam?.disconnect() }
            } catch (cleanupErr: Exception) {
                FileLogger.w(logTag, "连接失败后清理 CameraManager 异常", cleanupErr)
            }
            // Managers reporting supportsMultiPacket keep the interface and connection themselves,
            // so the interface is released here only for other managers and only after a
            // successful claim.
            try { if (cam?.supportsMultiPacket() != true && intf != null && connection != null) {
                connection.releaseInterface(intf)
                FileLogger.i(logTag, "连接失败后已释放 USB 接口")
            } } catch (releaseErr: Exception) {
                FileLogger.w(logTag, "连接失败后释放 USB 接口失败: ${releaseErr.message}")
            }
            try {
                // The same ownership rule applies to closing, since a supportsMultiPacket manager
                // keeps the connection itself.
                if (cam?.supportsMultiPacket() != true && connection != null) {
                    connection.close()
                }
                if (connection != null) FileLogger.i(logTag, "连接失败后已关闭 USB 连接")
            } catch (closeErr: Exception) {
                FileLogger.w(logTag, "连接失败后关闭 USB 连接失败: ${closeErr.message}")
            }
            if (this.connection == connection) setConnection(null)
            if (this.device == device) setDevice(null)
            if (session == cam) session = null
            // Called once per failed attempt, after all fields have been reset.
            reportConnectFailure()
        }
    }
}

/**
 * 扫描已接入的 USB 设备并连接第一台相机（静态图像类接口或已知品牌的厂商 ID）。
 * 没有相机时调用 [onNotFound]；没有 USB 权限时不连接（权限由 USBConnectionHandler 申请）。
 */
suspend fun UsbCameraSession.initCamera(onNotFound: (() -> Unit)?): Boolean {
    // Returns early when a session exists and the status text already reads as connected, so a
    // second call does not reopen the device.
    if (session != null && connectStatus.value == "已连接") return true
    // The first device in deviceList order that matches wins. A device qualifies through either
    // any still-image class interface or a vendor ID mapped to a known brand.
    val device = usbManager?.deviceList?.values?.firstOrNull { d ->
        (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE } ||
            CameraBrand.fromVendorId(d.vendorId) != CameraBrand.UNKNOWN
    }
    if (device == null) {
        FileLogger.i(logTag, "未发现 USB 相机")
        onNotFound?.invoke()
        return false
    }
    // Without permission it returns false without calling onNotFound, because a camera was found.
    if (usbManager?.hasPermission(device) != true) {
        FileLogger.w(logTag, "没有 USB 权限，暂不连接: ${device.deviceName}")
        return false
    }
    // 等上一次会话的断开清理结束，再开始新的连接
    awaitReady()
    // Marked busy before connecting. connectCamera clears the flag on success and on each path
    // that returns false.
    busyFlag.value = true
    return connectCamera(device, true)
}

/** 传输层坏死回调：交给服务做清理并发布有限重连事件。 */
internal class DeviceCallbacks(
    private val service: UsbCameraSession,
    private val device: UsbDevice,
    private val kind: Int,
) : (app.camera.session.TransportDeadSignal) -> Unit {
    /**
     * The work is launched on the service scope so that the transport callback returns
     * immediately. If no session exists any more, the signal is dropped.
     */
    override fun invoke(signal: app.camera.session.TransportDeadSignal) {
        service.scope.launch {
            val manager = service.session ?: return@launch
            CoroutineTasks().handleTransportDead(service, manager, device, signal)
        }
    }
}

/**
 * The Lumix session's image reader for a photo kept in camera RAM (event 0xC109): reads the
 * original, keeps it under the cache's lumix_ram folder and in the photo cache, and gives its
 * PhotoInfo (null when nothing could be read).
 */
class ProbeRequestBlock(private val service: UsbCameraSession) : suspend (LumixCameraSession, Long) -> PhotoInfo? {
    /**
     * Delegates to persistLumixRamCapture on the service. The session passed in by the caller is
     * used, not service.session.
     */
    override suspend fun invoke(session: LumixCameraSession, handle: Long): PhotoInfo? =
        service.persistLumixRamCapture(session, handle)
}
