/*
 * Runs one of two suspend bodies, chosen by variant, when used as a coroutine block. Variant 0
 * reads a copy count on the connection's IO dispatcher. It publishes that count to countState and
 * the timestamp to flagLong, but only if the result is still current. Any other variant treats
 * flagLong as the paired timestamp and resets the shared resume offset when that timestamp
 * changes. Then, for a connected and ready Sony session, it waits and streams pending photos into
 * PublishSonyCapture. That branch returns early until flagLong holds a positive value, such as the
 * one variant 0 writes.
 */
package app.ui.transfer

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.UsbCameraSession
import app.camera.session.SonyCameraManager
import app.camera.cache.CurrentPhoto
import app.camera3.StorageLoadingUseCase
import app.camera3.UploadQueueManager
import app.camera3.SonyPhotoFetchService
import app.camera3.CacheResumeState
import screens.PublishSonyCapture
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Two coroutine bodies selected by [variant]: 0 reads the secure transfer copy count,
 * 1 re-checks a Sony connection for photos still waiting to be read.
 */
class PendingPhotoCheck(
    private val variant: Int,
    private val timestamp: Long,
    private val scope: UsbCameraSession?,
    private val statusState: State<String>,
    private val brandState: State<CameraInfo?>,
    private val countState: MutableState<*>,
    private val flagState: State<Boolean>,
    private val target: LongValueHolder?,
    private val connection: UploadQueueManager,
    private val context: Context?,
    private val pendingState: State<*>?,
    private val pagerState: PagerState?,
    private val flagLong: MutableLongState,
    private val photoFetch: SonyPhotoFetchService?,
    private val storageLoader: StorageLoadingUseCase?,
    private val photo: CurrentPhoto?
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets an instance be passed directly as a launch block; the work runs in the caller's
     * coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        if (this.variant == 0) {
            try {
                // The read runs on the connection's dispatcher, and its result returns to this
                // coroutine before any state is touched.
                val copies = withContext(this.connection.ioDispatcher) {
                    connection.readSecureCopies()
                }
                // These checks drop a stale result: a null count, a holder that no longer matches
                // timestamp, or a photo selection that changed during the read all leave state
                // unchanged.
                if (copies != null
                    && this.target!!.matches(this.timestamp)
                    && isCurrentPhotoSelected(
                        this.statusState,
                        this.brandState,
                        this.pagerState!!,
                        this.flagState,
                        this.pendingState!!,
                        this.photo!!
                    )
                ) {
                    // The paired timestamp is recorded first and then the count, so both come from
                    // the same successful read.
                    this.flagLong.longValue = this.timestamp
                    (this.countState as MutableState<Int?>).value = copies
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported to the user as a read
                // failure.
                throw e
            } catch (e: Exception) {
                FileLogger.w(
                    "NumberKeyboardPanel",
                    "读取安全传输份数失败: " + e.javaClass.simpleName
                )
                // Any other failure is logged by exception class only and shown as a short toast;
                // context must be non-null at this point.
                Toast.makeText(this.context!!, "无法读取电脑配对信息，请重新扫码", Toast.LENGTH_SHORT)
                    .show()
            }
        } else {
            val pairedAt = this.flagLong.longValue
            // Forget the stored resume offset once the paired timestamp changes
            synchronized(CacheResumeState.lock) {
                // If lastCheckTime is 100 and pairedAt is 200, resumeOffset drops to 0; a later
                // call with 200 keeps the offset. The lock keeps the compare, reset and update
                // atomic across callers.
                if (CacheResumeState.lastCheckTime != pairedAt) {
                    CacheResumeState.resumeOffset = 0L
                }
                CacheResumeState.lastCheckTime = pairedAt
            }
            // Returns unless the status equals the connected string and a positive paired
            // timestamp exists.
            if (this.statusState.value != "已连接" || this.flagLong.longValue <= 0L) {
                return
            }
            val info = this.brandState.value
            if (info?.vendor != CameraBrand.SONY) {
                return
            }
            val sony = this.scope!!.session as? SonyCameraManager ?: return
            // The generation snapshot lets the check after the delay detect a reconnect that
            // reuses the same manager object.
            val generation = sony.generation
            // Waits 3.5 seconds before reading, giving the Sony session time to finish starting.
            delay(3500L)
            // Only continue if the same Sony connection is still active and ready
            if (this.scope.session !== sony
                || sony.generation != generation
                || !sony.getTransportStats().ready
            ) {
                return
            }
            FileLogger.i(
                "TransferActivity",
                "Sony: 初始化结束，检查当前连接是否有待补读照片"
            )
            try {
                val currentInfo = this.brandState.value
                val mutableFlag = this.countState.value as Boolean
                val stateFlag = this.flagState.value
                val collectFlow = this.photoFetch!!.pendingPhotoFlow(
                    this.scope,
                    generation,
                    Long.MAX_VALUE,
                    false,
                    currentInfo,
                    this.connection,
                    mutableFlag,
                    stateFlag
                )
                val publish = PublishSonyCapture(
                    this.storageLoader!!,
                    this.pendingState as MutableState<*>,
                    this.scope
                )
                // Each emitted photo is published in order, and collect suspends until the flow
                // completes.
                collectFlow.collect { publish(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures end this check with an error log; nothing here retries it.
                FileLogger.e("TransferActivity", "Sony延迟缓冲区检查失败", e)
            }
        }
    }
}
