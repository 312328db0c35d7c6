/*
 * Runs one of two suspend jobs chosen by kind. Kind 0 collects a camera manager's event flow
 * through an EventCollector, and kind 1 waits and then asks a Sony downloader to retry resolving a
 * photo. The private constructor keeps kind and argument types paired for the casts in run.
 */
package app.camera

import app.camera.session.CameraManager
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import sony.SonyPhotoDownloader

/**
 * 事件流订阅与延迟重试任务，按 [kind] 区分。
 */
internal class EventSubscribeJob private constructor(
    private val kind: Int,
    private val receiver: Any,
    private val payload: Any,
    private val delayMs: Long
) {

    constructor(session: UsbCameraSession, cameraManager: CameraManager, delayMs: Long) :
        this(0, session, cameraManager, delayMs)

    constructor(downloader: SonyPhotoDownloader, delayMs: Long, photoIdentifier: String) :
        this(1, downloader, photoIdentifier, delayMs)

    internal suspend fun run(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val session = receiver as UsbCameraSession
                FileLogger.i(session.logTag, "📡 订阅事件流...")
                val cameraManager = payload as CameraManager
                // collect suspends run for as long as the flow lasts, which is why EventMonitorJob
                // launches it separately.
                cameraManager.eventFlow.collect(
                    EventCollector(session, cameraManager, delayMs)
                )
            }
            else -> {
                // The wait is fixed at 45 seconds whatever delayMs is; delayMs is only forwarded.
                delay(45_000)
                (receiver as SonyPhotoDownloader).resolvePhotoRetry(delayMs, payload as String)
            }
        }
    }
}
