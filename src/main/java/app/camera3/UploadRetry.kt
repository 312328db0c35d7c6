/*
 * Uploads one photo payload through PhotoUploadManager, making at most three attempts in total.
 * The attempt counter and the last exception live in Ref holders shared with the caller, so both
 * stay visible after run returns. Each failed attempt is logged, may mark the connection monitor's
 * secure path as lost, and is judged retryable or not; a retryable failure waits an exponential
 * backoff before the next attempt. If no attempt succeeds, the last stored exception becomes a
 * user-facing message and an optional error code in a failed result.
 */
package app.camera3

import app.transfer2.FailureException
import app.transfer2.SecurityRequestRejectedException
import app.transfer2.TemplateChoice
import app.transfer2.TransferError
import com.example.paimalink.util.FileLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class UploadRetry(
    private val attemptRef: Ref.IntRef,
    private val uploader: PhotoUploadManager,
    private val canRetry: () -> Boolean,
    private val fileName: String,
    private val archiveLevel: Int,
    private val onRetry: ((String?) -> Unit)?,
    private val payload: ByteArray,
    private val channel: String,
    private val levelText: String,
    private val options: TemplateChoice,
    private val lastError: Ref.ObjectRef<Exception?>,
) {
    /**
     * 完成重试循环 + 失败分类，返回最终结果。
     */
    suspend fun run(): PhotoUploadResult {
        // attemptRef may already be above zero when run starts, so fewer than three attempts may
        // remain; at 3 or more the loop is skipped and the failure branch uses whatever lastError
        // already holds.
        while (attemptRef.element < 3) {
            coroutineContext.ensureActive()
            if (!canRetry()) return uploader.buildFailure(attemptRef.element)
            // Incremented before the call, so logs and results report 1-based counts that include
            // the attempt in progress.
            attemptRef.element++
            try {
                FileLogger.i(
                    uploader.logTag,
                    "尝试上传: 第${attemptRef.element}次, 文件名=$fileName, 压缩档位=$archiveLevel"
                )
                onRetry?.invoke(null)
                uploader.uploadPhoto(
                    jpegBytes = payload,
                    fileName = fileName,
                    onRetry = onRetry,
                    templateId = channel,
                    perspectiveMode = levelText.toIntOrNull() ?: 1,
                    options = options,
                )
                // Catches a cancellation that arrived during the upload, so a cancelled job does
                // not report success.
                coroutineContext.ensureActive()
                return PhotoUploadResult(
                    retryCount = attemptRef.element,
                    progress = 60,
                    isSuccess = true,
                )
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so cancellation is never counted as a failed
                // attempt or retried.
                throw e
            } catch (e: Exception) {
                lastError.element = e
                FileLogger.w(uploader.logTag, "上传尝试失败: $fileName, attempt=${attemptRef.element}, ${e.javaClass.simpleName}: ${e.message}")

                // 路由丢失/源绑定失败 → 立即标记安全传输路径失效
                if (e is FailureException &&
                    (e.failure == TransferError.NO_ROUTE || e.failure == TransferError.SOURCE_BIND)
                ) {
                    val monitor = uploader.connectionMonitor
                    if (monitor != null) {
                        val failedAt = e.timestamp
                        // Locking on the monitor keeps the stopped check, the timestamp comparison
                        // and both state writes together for any other code that synchronizes on
                        // it.
                        synchronized(monitor) {
                            if (!monitor.state.value.isStopped) {
                                val lastVerifiedAt = monitor.lastVerifiedAt
                                // 仅当失败发生在最近一次认证之后才标记失效
                                if (lastVerifiedAt == null || failedAt - lastVerifiedAt > 0L) {
                                    monitor.status = 3
                                    monitor.state.value = PcConnectionState(3, null)
                                    FileLogger.i("PcConnectionMonitor", "安全传输路径已失效，等待认证心跳恢复")
                                }
                            }
                        }
                    }
                }

                val isStorageFull = e is CodedException && PhotoUploadManager.isStorageFull(e)

                // A CodedException is retried only for 500, 502, 503 or 504 without a full-storage
                // condition, so a 404 stops at once; a FailureException follows its failure's
                // flag; any other exception is retried only if it is an IOException.
                val isRetryable = if (e is CodedException) {
                    e.statusCode in listOf(500, 502, 503, 504) && !isStorageFull
                } else if (e is FailureException) {
                    e.failure.isRetryable
                } else {
                    e is IOException
                }

                // The third attempt never waits for a backoff; the loop leaves straight for the
                // failure result.
                if (((!isRetryable) || attemptRef.element >= 3)) break
                if (!canRetry()) return uploader.buildFailure(attemptRef.element)
                onRetry?.invoke(null)
                // After attempt 1 this gives 1000 ms and after attempt 2 gives 2000 ms; the 5000
                // ms cap and the shift clamp of 10 only take effect for higher counts.
                val backoffMs = minOf(1000L * (1L shl minOf(attemptRef.element - 1, 10)), 5000L)
                delay(backoffMs)
            }
        }

        val finalException = lastError.element
        // Only a SecurityRequestRejectedException supplies a code; every other exception leaves it
        // null and reaches the else branch.
        val errorCode = (lastError.element as? SecurityRequestRejectedException)?.code

        val errorMessage = when (errorCode) {
            "TEMPLATE_UNAVAILABLE" -> "模板已停用，请重新选择模板后重传"
            "TEMPLATE_CHANGED" -> "模板已被修改，请重新选择模板后重传"
            "TEMPLATE_INVALID" -> "模板参数错误，请更新 App"
            else -> {
                // A null transport means the receiving computer is the target; otherwise the
                // server is.
                val target = if (uploader.transport == null) "接收电脑" else "服务器"
                val reason = when (finalException) {
                    is FailureException -> finalException.failure.userMessage
                    is CodedException -> when {
                        PhotoUploadManager.isStorageFull(finalException) -> "${target}存储空间不足，请释放空间后重试"
                        else -> {
                            // Any failure while reading detail yields null, and the raw exception
                            // message is used instead.
                            val detail = runCatching { i7.f_2.C(finalException.message).c().i("detail").f() }.getOrNull()
                            val detailString = detail as String?
                            when {
                                (detailString ?: finalException.message.orEmpty()).contains("There was an error parsing the body") ->
                                    "${target}无法解析上传数据（HTTP ${finalException.statusCode}），请检查接收端日志后重试"
                                else ->
                                    "${target}拒绝或处理上传失败（HTTP ${finalException.statusCode}）：${(detailString ?: finalException.message.orEmpty()).take(200)}"
                            }
                        }
                    }
                    is IOException ->
                        if (uploader.transport == null) {
                            "无法完成到接收电脑的传输（${uploader.host}），请检查网络或重新扫码"
                        } else {
                            "无法连接服务器，请检查网络后重试"
                        }
                    else -> "上传失败：${finalException?.message?.take(200) ?: "未知错误，请重试"}"
                }
                "$reason（已尝试${attemptRef.element}次）"
            }
        }

        // A failure reports progress 40, while success reports 60.
        return PhotoUploadResult(
            retryCount = attemptRef.element,
            progress = 40,
            errorMessage = errorMessage,
            isSuccess = false,
            errorCode = errorCode,
        )
    }
}
