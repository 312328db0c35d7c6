/*
 * Maps an integer event code to the matching USB device action on MainActivity and logs each
 * event.
 */
package app.transfer3

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.example.paimalink.MainActivity
import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger

/**
 * 处理 USB 设备事件的回调：0 已连接，1 已断开，2 已授权，其余为权限被拒绝
 */
class UsbEventHandler(
    private val activity: MainActivity,
    private val eventType: Int
) : (UsbDevice) -> Unit {
    override fun invoke(device: UsbDevice) {
        when (eventType) {
            0 -> {
                FileLogger.i(activity.logTag, "USB 设备已连接: ${device.deviceName}")
                activity.handleUsbDevice(device)
            }
            // A disconnect is only logged; nothing else is done here.
            1 -> {
                FileLogger.i(activity.logTag, "USB 设备已断开: ${device.deviceName}")
            }
            2 -> {
                FileLogger.i(activity.logTag, "USB 权限已授予，跳转到 TransferActivity")
                // The device travels as EXTRA_DEVICE. With CLEAR_TOP and SINGLE_TOP, a
                // TransferActivity already in the task has the activities above it cleared and
                // receives this intent through onNewIntent instead of being recreated.
                val intent = Intent(activity, TransferActivity::class.java).apply {
                    putExtra(UsbManager.EXTRA_DEVICE, device)
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                activity.startActivity(intent)
            }
            else -> {
                FileLogger.w(activity.logTag, "USB 权限被拒绝: ${device.deviceName}")
            }
        }
    }
}
