/*
 * Runs one of three coroutine jobs chosen by kind: starting the camera event subscription for a
 * session, pumping USB interrupt events into a PTP camera, or deciding whether a buffered replay
 * head still matches a newly arrived photo. The constructor arguments are stored untyped and cast
 * back inside run according to kind, so each kind depends on the matching argument order. The
 * secondary constructor fixes that order for kind 2.
 */
package app.camera

import android.hardware.usb.UsbEndpoint
import android.os.SystemClock
import app.camera.session.CameraManager
import app.camera.session.PtpCamera
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import ptp.InterruptReader
import app.camera3.MediaUploadHelper
import app.camera3.UsbConnectionHandler
import usb.transport.UsbTransportLayer

/**
 * 事件监听、中断读取与缓冲头校验任务，按 [kind] 区分。
 */
internal class EventMonitorJob(
    private val kind: Int,
    private val owner: Any,
    private val payload: Any?,
    private val timeoutMs: Long,
    private val receiver: Any?
) {

    /**
     * Builds kind 2 with the photo as owner, the camera info as payload and the handler as
     * receiver; here timeoutMs is the value later compared with the buffered head's sessionId.
     */
    constructor(photo: PhotoInfo, handler: UsbConnectionHandler, timeoutMs: Long, cameraInfo: CameraInfo?) :
        this(2, photo, cameraInfo, timeoutMs, handler)

    suspend fun run(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val session = owner as UsbCameraSession
                val cameraManager = payload as CameraManager

                FileLogger.i(session.logTag, "🎧 [事件监听] 启动事件监听器 Job")
                FileLogger.i(session.logTag, "🎬 ${cameraManager.info.name}事件监听器已启动")

                // 订阅事件流（使用UNDISPATCHED确保立即开始收集）
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // timeoutMs is handed on as the subscription's delayMs.
                    EventSubscribeJob(session, cameraManager, timeoutMs).run(this)
                }
                // run returns here without waiting, while the launched child keeps collecting in
                // scope until scope is cancelled or the flow ends.
                FileLogger.i(session.logTag, "ℹ️ 事件通过EventChannel自动轮询，无需外部轮询")
            }

            1 -> {
                val transport = owner as UsbTransportLayer
                val camera = payload as PtpCamera
                try {
                    val epIn: UsbEndpoint? = transport.endpointIn
                    // A missing IN endpoint gives a packet size of 0 instead of failing. The
                    // reader gets that size, a blocking interrupt read, an event callback bound to
                    // scope and timeoutMs, and a monotonic clock.
                    val size = if (epIn != null) epIn.maxPacketSize else 0
                    InterruptReader(
                        size,
                        { transport.readInterrupt() },
                        { event -> camera.handleInterruptEvent(scope, event, timeoutMs) },
                        { SystemClock.elapsedRealtime() }
                    ).run()
                } catch (e: Exception) {
                    // Cancellation is rethrown so the enclosing coroutine stops normally. Any
                    // other failure only logs a warning and ends this job, and the reader is not
                    // restarted.
                    if (e is CancellationException) {
                        throw e
                    }
                    FileLogger.w(
                        "NikonCameraManager",
                        "Nikon interrupt reader stopped",
                        e,
                    )
                }
            }

            else -> {
                val handler = receiver as UsbConnectionHandler
                val photo = owner as PhotoInfo
                // RAW photos always drop the buffered head, whatever it holds.
                if (photo.isRawImage()) {
                    handler.bufferStore.value.clearHead()
                } else {
                    val replay = handler.bufferStore.value
                    val wantFilename = photo.filename
                    val wantSize = photo.fileSize
                    val wantSerial = (payload as CameraInfo?)?.serialNumber

                    // With no buffered head there is nothing to compare or clear.
                    val head = replay.readHead() ?: return
                    val headSerial = head.serial
                    val wantSerialNorm = MediaUploadHelper.normalizeSerialNumber(wantSerial)

                    // 缓冲头来自其他会话且文件名一致时，大小与序列号都吻合才保留
                    val otherSession = head.session != replay.ownerProcess || head.sessionId != timeoutMs
                    // A head from this same session, meaning the same owner process and session
                    // id, is always cleared, even when the filename matches.
                    if (otherSession && head.row.filename == wantFilename) {
                        val headSize = head.fileSize
                        // Non-positive sizes count as unknown and match anything. A head of 0
                        // against a wanted 1024 counts as the same size, while 2048 against 1024
                        // does not.
                        val sameSize = headSize <= 0L || wantSize <= 0L || headSize == wantSize
                        // An empty serial on either side also matches. The head serial is compared
                        // as stored against the normalized wanted serial.
                        val sameSerial = headSerial.isEmpty() ||
                                wantSerialNorm.isEmpty() ||
                                headSerial == wantSerialNorm
                        if (sameSize && sameSerial) return
                    }
                    // Reached whenever the keep conditions fail, including when the filename
                    // differs.
                    replay.clearHead()
                }
            }
        }
    }
}
