/*
 * Listens for USB attach, detach and permission broadcasts and turns them into calls on the
 * callbacks passed to the constructor. A caller registers it with register, receives events in
 * onReceive, and later calls unregister; the registered flag makes repeated register or unregister
 * calls harmless. Permission broadcasts are first filtered by owner. They then go either to
 * onResult as a full PermissionResult or, when onResult is null, to onGranted or onDenied. Each
 * instance takes a receiverId from a shared counter, so log lines from several receivers can be
 * told apart.
 */
package usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import android.content.ContextWrapper as HostContext

import com.example.paimalink.util.FileLogger

import androidx.core.content.ContextCompat as ReceiverCompat

import java.util.concurrent.atomic.AtomicInteger

/**
 * USB 广播接收器
 * 
 * 设计要点：
 * - 注册/注销幂等：通过 registered 标志防止重复注册或未注册注销
 * - 版本分支：API 33+ 直接以 RECEIVER_NOT_EXPORTED 注册，旧版使用带 flags 的兼容重载
 */
class UsbReceiver(
    private val onAttached: (UsbDevice) -> Unit,
    private val onDetached: (UsbDevice) -> Unit,
    private val onGranted: (UsbDevice) -> Unit,
    private val onDenied: (UsbDevice) -> Unit,
    private val onResult: ((PermissionResult) -> Unit)?,
    val owner: String
) : BroadcastReceiver() {

    /**
     * Taken from the companion counter at construction, so the first instance in the process gets
     * 1, the second 2, and so on.
     */
    val receiverId: Int = instanceCounter.incrementAndGet()
    /**
     * Set true only after the platform registration call returns, and cleared by unregister
     * whether or not the platform call succeeds.
     */
    private var registered = false

    companion object {
        /**
         * Shared by all instances; AtomicInteger keeps the increment atomic even when receivers
         * are created on different threads.
         */
        private val instanceCounter = AtomicInteger(0)
    }

    /** 注册广播（幂等） */
    fun register(context: Context) {
        // A second register on an already registered instance returns here, so this receiver is
        // not added to the context twice.
        if (registered) {
            FileLogger.i("USBReceiver", "[$owner#$receiverId] USB 广播接收器已注册，跳过重复注册")
            return
        }
        val filter = IntentFilter().apply {
            // 标准 USB 插拔事件与本应用内部定义的权限回调广播动作。
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction("com.example.paimalink.USB_PERMISSION")
        }
        // Both branches pass RECEIVER_NOT_EXPORTED; below API 33 the call goes through
        // ContextCompat, which accepts the same flag on older platform levels.
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33+ 必须显式声明是否导出，此处注册为不导出。
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ReceiverCompat.registerReceiver(context, this, filter, Context.RECEIVER_NOT_EXPORTED)
        }
        registered = true
        FileLogger.i("USBReceiver", "[$owner#$receiverId] USB 广播接收器已注册")
    }

    /** 注销广播（幂等） */
    fun unregister(context: HostContext) {
        if (!registered) {
            FileLogger.i("USBReceiver", "[$owner#$receiverId] USB 广播接收器未注册，跳过注销")
            return
        }
        // If the platform call throws, for example because the receiver was already removed, the
        // catch still clears the flag so a later register starts fresh.
        try {
            (context as Context).unregisterReceiver(this)
            registered = false
            FileLogger.i("USBReceiver", "[$owner#$receiverId] USB 广播接收器已注销")
        } catch (e: Exception) {
            // 注销失败时同样视为未注册
            registered = false
            FileLogger.e("USBReceiver", "[$owner#$receiverId] 注销广播接收器失败", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        FileLogger.i("USBReceiver", "[$owner#$receiverId] 收到广播: ${intent.action}")
        // Each branch matches one of the three actions added in register; an intent with a null
        // action also falls to the else branch and is only logged.
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                // The typed getParcelableExtra overload exists from API 33, and older levels use
                // the deprecated untyped form. A missing device extra yields null, and the attach
                // event is then dropped silently.
                val device = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
                device?.let {
                    FileLogger.i("USBReceiver", "[$owner#$receiverId] USB 设备已连接: ${it.deviceName}")
                    onAttached.invoke(it)
                }
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val device = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
                device?.let {
                    FileLogger.i("USBReceiver", "[$owner#$receiverId] USB 设备已断开: ${it.deviceName}")
                    onDetached.invoke(it)
                }
            }
            "com.example.paimalink.USB_PERMISSION" -> {
                FileLogger.i("USBReceiver", "[$owner#$receiverId] 收到权限回调")
                // Locks on the receiver itself, so permission broadcasts handled by this instance
                // are processed one after another and never interleaved.
                synchronized(this) {
                    val device = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    val requestDeviceName = intent.getStringExtra("extra_request_device_name")
                    val requestOwner = intent.getStringExtra("extra_request_owner")
                    // hasExtra separates an absent value from a real 0. For example, a broadcast
                    // without the generation extra gives requestGeneration = null rather than 0L.
                    val requestGeneration = if (intent.hasExtra("extra_request_generation")) intent.getLongExtra("extra_request_generation", 0L) else null
                    val requestAttemptId = if (intent.hasExtra("extra_request_attempt_id")) intent.getLongExtra("extra_request_attempt_id", 0L) else null
                    val requestAttemptNumber = if (intent.hasExtra("extra_request_attempt_number")) intent.getIntExtra("extra_request_attempt_number", 0) else null

                    // A broadcast tagged with another owner, e.g. requestOwner "B" arriving at a
                    // receiver whose owner is "A", is dropped. Untagged broadcasts with a null
                    // owner pass this check.
                    if (requestOwner != null && !requestOwner.equals(owner)) {
                        FileLogger.i("USBReceiver", "[$owner#$receiverId] 忽略其他owner的权限回调: requestOwner=$requestOwner, requestDevice=$requestDeviceName")
                        return
                    }

                    FileLogger.i(
                        "USBReceiver",
                        "[$owner#$receiverId] 权限授予状态: $granted, 设备: ${device?.deviceName}, requestDevice=$requestDeviceName, requestOwner=$requestOwner, generation=$requestGeneration, attemptId=$requestAttemptId, attempt=$requestAttemptNumber"
                    )

                    // 新主路径：将完整的权限结果交给 onResult 处理。
                    onResult?.let {
                        // When onResult is set, it receives every broadcast that passed the owner
                        // check, including ones with a null device. The return that follows means
                        // onGranted and onDenied are never called in that case.
                        it.invoke(
                            PermissionResult(
                                device = device,
                                granted = granted,
                                requestDeviceName = requestDeviceName,
                                requestOwner = requestOwner,
                                requestGeneration = requestGeneration,
                                requestAttemptId = requestAttemptId,
                                requestAttemptNumber = requestAttemptNumber
                            )
                        )
                        return
                    }

                    // 兼容旧路径：未提供 onResult 时使用。
                    if (granted) {
                        // The legacy callbacks take a non-null UsbDevice, so a grant without the
                        // device extra can't be forwarded and is only logged.
                        if (device == null) {
                            FileLogger.w("USBReceiver", "[$owner#$receiverId] 权限授予回调设备为 null，旧回调入口无法兜底，忽略: requestDevice=$requestDeviceName, requestOwner=$requestOwner")
                            return
                        }
                        FileLogger.i("USBReceiver", "[$owner#$receiverId] USB 权限已授予: ${device.deviceName}")
                        onGranted.invoke(device)
                    } else {
                        // A denial without a device is likewise dropped rather than reported, so
                        // onDenied never fires for it.
                        if (device == null) {
                            FileLogger.w("USBReceiver", "[$owner#$receiverId] 权限拒绝回调设备为 null，按过期/异常广播忽略，不触发拒绝: requestDevice=$requestDeviceName, requestOwner=$requestOwner")
                            return
                        }
                        FileLogger.i("USBReceiver", "[$owner#$receiverId] USB 权限被拒绝: ${device.deviceName}")
                        onDenied.invoke(device)
                    }
                }
            }
            else -> {
                FileLogger.i("USBReceiver", "[$owner#$receiverId] 收到未处理的广播: ${intent.action}")
            }
        }
    }
}
