/*
 * Runs USB bulk IN and OUT transfers for one camera command channel, switching log tags and a few
 * error-handling details on the `sony` flag. `initialize()` lazily builds three IN request slots
 * with 16384-byte buffers, a first-packet buffer one endpoint packet long, and one OUT request.
 * The receive methods queue a request, then wait for that exact request on the connection's
 * completion queue. When a wait or cancel cannot reclaim a request, `resetWorker()` closes
 * everything and clears `initialized`, so the next operation rebuilds it. The shared arrays and
 * flag are built and torn down under `lock`.
 */
package usb.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import app.camera.sony.ShotTimeout
import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.delay

/**
 * 命令 worker 的 USB Bulk 收发封装，Canon 与 Sony 共用，由 [sony] 区分。
 *
 * 最多 3 个 IN 请求槽位，另有一个首包缓冲与一个 OUT 请求。
 */
internal class UsbCommandWorker(
    internal val connection: UsbDeviceConnection,
    private val endpointIn: UsbEndpoint,
    endpointOut: UsbEndpoint,
    private val isClosed: () -> Boolean,
    private val inRequestFactory: () -> UsbRequest,
    private val outRequestFactory: () -> UsbRequest,
    internal val stateListener: (Enum<*>) -> Unit,
    private val sony: Boolean = false
) {
    /**
     * Sizes and time limits shared by both camera branches. All timeouts are in milliseconds.
     */
    companion object {
        private const val CANON_TAG = "CanonUsbCommandWorker"
        private const val SONY_TAG = "SonyUsbCommandWorker"
        /**
         * Fixes the length of `inRequests` and `inBuffers`, so slot indexes are 0 to 2.
         * `activeSlots` passed to `cancelSlots` must have at least this many entries.
         */
        private const val MAX_CONCURRENT_IN = 3
        private const val IN_BUFFER_SIZE = 16384
        /**
         * Upper bound on how long a cancelled request is waited for. The first-packet and
         * single-packet paths use the smaller of this and the caller's timeout.
         */
        private const val REAP_TIMEOUT_MS = 1000L
        private const val RETRY_DELAY_MS = 50L
        /**
         * Limits queue attempts per first-packet call, counting both failed waits and zero-length
         * packets.
         */
        private const val MAX_FIRST_PACKET_RETRY = 5
    }

    /**
     * Guards building and tearing down the request and buffer slots. `resetWorker` does not take
     * it itself, so each caller wraps it in `synchronized(lock)`.
     */
    internal val lock = Any()
    internal val inRequests = arrayOfNulls<UsbRequest>(MAX_CONCURRENT_IN)
    internal val inBuffers = arrayOfNulls<ByteBuffer>(MAX_CONCURRENT_IN)
    /**
     * Direct buffer of exactly `endpointIn.maxPacketSize` bytes. The first-packet methods require
     * the caller's packet size to match it.
     */
    private var firstPacketBuffer: ByteBuffer? = null
    internal var outRequest: UsbRequest? = null
    /**
     * Volatile so the unlocked fast-path check in `initialize` sees a reset made on another
     * thread.
     */
    @Volatile
    private var initialized = false

    /** 首包使用独立缓冲，容量恰为一个 endpoint packet。 */
    suspend fun receiveSonyFirstPacket(
        destination: ByteArray,
        endpointPacketSize: Int,
        timeout: Long,
        cancellation: ShotTimeout?
    ): Int {
        // May throw if the transport is closed. Slot 0 and the first-packet buffer are read
        // afterwards and give -1 if absent.
        initialize()
        val request = inRequests[0] ?: return -1
        val buffer = firstPacketBuffer ?: return -1
        // A mismatch throws IllegalArgumentException rather than returning a failure code.
        require(endpointPacketSize == buffer.capacity()) {
            "Sony first packet must equal endpoint size: $endpointPacketSize != ${buffer.capacity()}"
        }
        require(destination.size >= endpointPacketSize) {
            "Sony first packet destination is too small"
        }

        // One deadline spans all retries, so the retries share the timeout instead of each getting
        // it in full.
        val deadline = deadlineNanos(timeout)
        var attempt = 0
        // Stays true only if no wait failed, so the call can report "only empty packets". It also
        // stays true when the deadline or the cancellation window ends before any attempt, giving
        // -2.
        var wasAllZlp = true
        while (attempt < MAX_FIRST_PACKET_RETRY) {
            // A window that has closed ends retrying. A null cancellation never stops it.
            if (cancellation?.isWithinWindow() == false) break
            val remainingMs = remainingMillis(deadline)
            if (remainingMs <= 0) break

            attempt++
            buffer.clear()
            // A queue exception is logged and treated like a false return, which aborts with -1
            // and no retry.
            val queued = runCatching { request.queue(buffer) }
                .onFailure {
                    FileLogger.e(SONY_TAG, "Sony首包queue异常", it)
                }
                .getOrDefault(false)

            if (!queued) {
                stateListener(PacketOutcome.RECEIVED_QUEUE_FAILED)
                return -1
            }

            // Waits in slices so a closing cancellation window is noticed while the request is
            // pending.
            val completed = awaitRequestCancellable(request, remainingMs, cancellation)
            if (!completed) {
                // 首包 wait 失败：先 cancel+reap 旧 request，取回后再重试。
                val reaped = cancelAndReap(request, minOf(REAP_TIMEOUT_MS, timeout))
                if (!reaped) {
                    FileLogger.e(SONY_TAG, "Sony首包reap失败；释放worker，下次操作重建")
                    stateListener(PacketOutcome.RECEIVED_FAILED)
                    return -1
                }
                // A successful reap leads to a short pause and a retry. Marking the run as not
                // all-ZLP makes an exhausted loop return -1 instead of -2.
                delay(RETRY_DELAY_MS)
                wasAllZlp = false
                continue
            }

            // After completion the buffer position equals the number of bytes the device sent.
            val length = buffer.position()
            if (length == 0) {
                FileLogger.w(SONY_TAG, "Sony首包收到ZLP，重试 $attempt/$MAX_FIRST_PACKET_RETRY")
                // A zero-length packet counts as an attempt and is retried at once, with no delay.
                continue
            }

            // Flip turns the written bytes into a readable range starting at 0 before copying into
            // `destination`.
            buffer.flip()
            buffer.get(destination, 0, length)
            stateListener(PacketOutcome.FIRST_PACKET_SUCCESS)
            return length
        }

        // Return codes: -2 means every completed attempt was a zero-length packet, and -1 covers
        // every other failure.
        if (wasAllZlp) {
            stateListener(PacketOutcome.RECEIVED_ALL_ZLP)
            return -2
        }

        stateListener(PacketOutcome.RECEIVED_FAILED)
        return -1
    }

    /**
     * Same retry scheme as the Sony version, but with no cancellation window, and a queue
     * exception returns -1 immediately.
     */
    suspend fun receiveCanonFirstPacket(
        destination: ByteArray,
        endpointPacketSize: Int,
        timeout: Long
    ): Int {
        initialize()
        val request = inRequests[0] ?: return -1
        val buffer = firstPacketBuffer ?: return -1
        require(endpointPacketSize == buffer.capacity()) {
            "Canon first packet must equal endpoint max packet size: $endpointPacketSize != ${buffer.capacity()}"
        }
        require(destination.size >= endpointPacketSize) {
            "Canon first packet destination is too small: ${destination.size} < $endpointPacketSize"
        }

        val deadline = deadlineNanos(timeout)
        var attempt = 0
        var wasAllZlp = true
        while (attempt < MAX_FIRST_PACKET_RETRY) {
            val remainingMs = remainingMillis(deadline)
            if (remainingMs <= 0) break
            attempt++
            buffer.clear()
            val queued = try {
                request.queue(buffer)
            } catch (e: Exception) {
                FileLogger.e(CANON_TAG, "Canon first IN queue failed", e)
                stateListener(PacketOutcome.RECEIVED_QUEUE_FAILED)
                return -1
            }
            if (!queued) {
                stateListener(PacketOutcome.RECEIVED_QUEUE_FAILED)
                return -1
            }
            // Waits without cancellation for the whole remaining time. Completions of other
            // requests seen meanwhile are dropped.
            val completed = awaitRequest(request, remainingMs)
            if (!completed) {
                val reaped = cancelAndReap(request, minOf(REAP_TIMEOUT_MS, timeout))
                if (!reaped) {
                    FileLogger.e(CANON_TAG, "Canon first IN reap failed; reset worker")
                    stateListener(PacketOutcome.RECEIVED_FAILED)
                    return -1
                }
                FileLogger.w(CANON_TAG, "Canon first IN wait failed, retry $attempt/$MAX_FIRST_PACKET_RETRY")
                delay(RETRY_DELAY_MS)
                wasAllZlp = false
                continue
            }
            val length = buffer.position()
            if (length == 0) {
                continue
            }
            buffer.flip()
            buffer.get(destination, 0, length)
            stateListener(PacketOutcome.FIRST_PACKET_SUCCESS)
            return length
        }
        if (wasAllZlp) {
            stateListener(PacketOutcome.RECEIVED_ALL_ZLP)
            return -2
        }
        stateListener(PacketOutcome.RECEIVED_FAILED)
        return -1
    }

    /** cancel 后在窗口内 reap 同一 request；未取回时释放 worker，下次操作重建。 */
    internal fun cancelAndReap(request: UsbRequest, timeout: Long): Boolean {
        return if (!sony) {
            val cancel = runCatching { request.cancel() }.also {
                it.exceptionOrNull()?.let { error -> FileLogger.w(CANON_TAG, "Canon CommandWorker cancel failed", error) }
            }
            val deadline = deadlineNanos(timeout)
            // Completions of any other request dequeued here are dropped, not handed back to their
            // owners.
            while (System.nanoTime() < deadline) {
                // A null result from a wait timeout or exception ends the loop early.
                val finished = nextCompletedRequest(remainingMillis(deadline)) ?: break
                if (finished == request) return true
            }

            FileLogger.w(CANON_TAG, "Canon CommandWorker cancelAndReap 未取回完成项(cancel=${cancel.isSuccess}, 窗口=${timeout}ms)，残留请求可能毒化后续等待；worker 已释放，下次操作会重建")
            // An unreclaimed request could later come back from `requestWait` in another waiter,
            // so the slots are closed and rebuilt rather than reused.
            synchronized(lock) {
                resetWorker()
            }
            false
        } else {
            // The Sony branch ignores cancel exceptions and does not log them; only the outcome is
            // shown in the warning.
            val cancelled = runCatching { request.cancel() }.getOrDefault(false)
            val deadline = deadlineNanos(timeout)
            while (System.nanoTime() < deadline) {
                val finished = nextCompletedRequest(remainingMillis(deadline)) ?: break
                if (finished == request) return true
            }

            FileLogger.w(SONY_TAG, "Sony cancelAndReap 未取回完成项(cancel=$cancelled, 窗口=${timeout}ms)，残留请求可能毒化后续等待；worker 已释放，下次操作会重建")
            synchronized(lock) {
                resetWorker()
            }
            false
        }
    }

    /**
     * Cancels every slot whose `activeSlots` entry is positive, then reaps until each is accounted
     * for, setting its entry to 0. For example, `[1,0,2]` cancels slots 0 and 2, so two
     * completions are needed within 1000 ms.
     */
    fun cancelSlots(activeSlots: IntArray) {
        if (!sony) {
            val requests = inRequests
            var pending = 0
            for (slotIndex in 0 until MAX_CONCURRENT_IN) {
                if (activeSlots[slotIndex] <= 0) continue
                val request = requests[slotIndex] ?: continue
                try {
                    request.cancel()
                    pending++
                } catch (e: Exception) {
                    // A slot whose cancel threw is dropped from the pending count, so the reap
                    // loop does not wait for it.
                    activeSlots[slotIndex] = 0
                    FileLogger.w(CANON_TAG, "Canon receiveAll cancel failed: slot=$slotIndex", e)
                }
            }
            // Returns early so no reap wait happens when nothing was cancelled.
            if (pending == 0) return
            val deadline = deadlineNanos(REAP_TIMEOUT_MS)
            while (pending > 0 && System.nanoTime() < deadline) {
                val completed = try {
                    connection.requestWait(remainingMillis(deadline))
                } catch (e: Exception) {
                    FileLogger.w(CANON_TAG, "Canon receiveAll reap failed", e)
                    null
                } ?: break
                // Matched by identity. A completion not in an active slot leaves `pending`
                // unchanged.
                val slotIndex = requests.indexOfFirst { it === completed }
                if (slotIndex >= 0 && activeSlots[slotIndex] > 0) {
                    activeSlots[slotIndex] = 0
                    pending--
                }
            }
            // Any slot still outstanding means its request may complete later, so the whole worker
            // is torn down.
            if (pending > 0) {
                synchronized(lock) {
                    resetWorker()
                }
            }
        } else {
            val requests = inRequests
            var pending = 0
            for (slotIndex in 0 until MAX_CONCURRENT_IN) {
                if (activeSlots[slotIndex] <= 0) continue
                val request = requests[slotIndex] ?: continue
                // Here a slot counts as pending even if its cancel threw, so a failed cancel can
                // end in a reset after the reap window.
                runCatching { request.cancel() }
                pending++
            }

            val deadline = deadlineNanos(REAP_TIMEOUT_MS)
            while (pending > 0 && System.nanoTime() < deadline) {
                val completed = runCatching {
                    connection.requestWait(remainingMillis(deadline))
                }.getOrNull() ?: break

                val slotIndex = requests.indexOfFirst { it === completed }
                if (slotIndex >= 0 && activeSlots[slotIndex] > 0) {
                    activeSlots[slotIndex] = 0
                    pending--
                }
            }

            if (pending > 0) {
                synchronized(lock) {
                    resetWorker()
                }
            }
        }
    }

    /**
     * Double-checked lazy setup: the unlocked check avoids locking once built, and the check under
     * the lock stops two threads from both allocating.
     */
    internal fun initialize() {
        if (!sony) {
            if (initialized) return
            synchronized(lock) {
                if (initialized) return
                // Refuses to build resources after the transport reports closed.
                if (isClosed()) throw IllegalStateException("UsbTransportLayer is closed")
                try {
                    // The capacity comes from the IN endpoint. This is the size
                    // `receiveSonyFirstPacket` and `receiveCanonFirstPacket` require.
                    firstPacketBuffer = ByteBuffer.allocateDirect(endpointIn.maxPacketSize)
                    for (index in 0 until MAX_CONCURRENT_IN) {
                        inRequests[index] = inRequestFactory()
                        inBuffers[index] = ByteBuffer.allocateDirect(IN_BUFFER_SIZE)
                    }
                    outRequest = outRequestFactory()
                    initialized = true
                } catch (e: Exception) {
                    // Partial allocations are released before rethrowing, leaving `initialized`
                    // false so a later call can retry.
                    resetWorker()
                    throw e
                }
            }
            // Logged only by the call that actually built the slots; early returns skip it.
            FileLogger.i(CANON_TAG, "Canon CommandWorker initialized: first=${endpointIn.maxPacketSize}B, IN=${MAX_CONCURRENT_IN}x${IN_BUFFER_SIZE}B, OUT=1")
        } else {
            if (initialized) return
            synchronized(lock) {
                if (initialized) return
                if (isClosed()) throw IllegalStateException("UsbTransportLayer is closed")
                try {
                    firstPacketBuffer = ByteBuffer.allocateDirect(endpointIn.maxPacketSize)
                    for (index in 0 until MAX_CONCURRENT_IN) {
                        inRequests[index] = inRequestFactory()
                        inBuffers[index] = ByteBuffer.allocateDirect(IN_BUFFER_SIZE)
                    }
                    outRequest = outRequestFactory()
                    initialized = true
                } catch (e: Exception) {
                    resetWorker()
                    throw e
                }
            }

            FileLogger.i(SONY_TAG, "Sony CommandWorker已初始化: first=${endpointIn.maxPacketSize}B, IN=${MAX_CONCURRENT_IN}x${IN_BUFFER_SIZE}B, OUT=1")
        }
    }

    /**
     * Queues slot `slotIndex` to read up to `length` bytes. It does not call `initialize`, so a
     * missing slot returns false. A `length` above 16384 makes `limit` throw before the queue
     * attempt.
     */
    fun queueSlot(slotIndex: Int, length: Int): Boolean {
        if (!sony) {
            val request = inRequests[slotIndex] ?: return false
            val buffer = inBuffers[slotIndex] ?: return false
            buffer.clear()
            buffer.limit(length)
            return try {
                request.queue(buffer)
            } catch (e: Exception) {
                FileLogger.e(CANON_TAG, "Canon receiveAll queue failed: slot=$slotIndex, length=$length", e)
                false
            }
        } else {
            val request = inRequests[slotIndex] ?: return false
            val buffer = inBuffers[slotIndex] ?: return false
            buffer.clear()
            buffer.limit(length)
            return runCatching {
                request.queue(buffer)
            }.onFailure {
                FileLogger.e(SONY_TAG, "Sony receiveAll queue异常: slot=$slotIndex, length=$length", it)
            }.getOrDefault(false)
        }
    }

    /** 用第 3 个 IN 槽位收一个包：返回读到的字节数，0 表示 ZLP，-1 表示失败。 */
    fun receiveSinglePacket(destination: ByteArray, packetSizeHint: Int, timeout: Long): Int {
        if (!sony) {
            // A non-positive hint returns 0 without touching the device, the same value as a
            // zero-length packet.
            if (packetSizeHint <= 0) return 0
            initialize()
            val request = inRequests[2] ?: return -1
            val buffer = inBuffers[2] ?: return -1
            // The read is capped at the buffer size, so a hint of 512 reads at most 512 bytes and
            // a hint of 20000 at most 16384.
            val length = minOf(packetSizeHint, buffer.capacity())
            require(destination.size >= length) { "Canon single packet destination is too small: ${destination.size} < $length" }
            buffer.clear()
            buffer.limit(length)
            val queued = try {
                request.queue(buffer)
            } catch (e: Exception) {
                FileLogger.e(CANON_TAG, "Canon single packet queue failed", e)
                false
            }
            if (!queued) return -1
            if (!awaitRequest(request, timeout)) {
                // The reap result is not checked. Either way the caller gets -1, and a failed reap
                // has already reset the worker.
                cancelAndReap(request, minOf(REAP_TIMEOUT_MS, timeout))
                return -1
            }
            // Bytes are copied only when the packet is non-empty. The returned count is 0 for a
            // zero-length packet.
            val read = buffer.position()
            if (read > 0) {
                buffer.flip()
                buffer.get(destination, 0, read)
            }
            return read
        } else {
            if (packetSizeHint <= 0) return 0
            initialize()
            val request = inRequests[2] ?: return -1
            val buffer = inBuffers[2] ?: return -1
            val length = minOf(packetSizeHint, buffer.capacity())
            require(destination.size >= length) {
                "Sony single packet destination is too small: ${destination.size} < $length"
            }

            buffer.clear()
            buffer.limit(length)
            val queued = runCatching {
                request.queue(buffer)
            }.onFailure {
                FileLogger.e(SONY_TAG, "Sony单包queue异常", it)
            }.getOrDefault(false)

            if (!queued) return -1
            // With a null cancellation this behaves like one wait for the whole timeout.
            val completed = awaitRequestCancellable(request, timeout, cancellation = null)
            if (!completed) {
                cancelAndReap(request, minOf(REAP_TIMEOUT_MS, timeout))
                return -1
            }

            val read = buffer.position()
            if (read > 0) {
                buffer.flip()
                buffer.get(destination, 0, read)
            }
            return read
        }
    }

    /**
     * Cancels and closes every request, swallowing each error, then clears all references.
     * Afterwards `initialize` rebuilds from scratch.
     */
    internal fun resetWorker() {
        inRequests.forEach { request ->
            runCatching { request?.cancel() }
            runCatching { request?.close() }
        }
        runCatching { outRequest?.cancel() }
        runCatching { outRequest?.close() }

        inRequests.fill(null)
        inBuffers.fill(null)
        firstPacketBuffer = null
        outRequest = null
        // Cleared last, so the next `initialize` call takes the slow path and allocates again.
        initialized = false
    }

    /**
     * 在当前线程内等待 UsbDeviceConnection 的下一个完成项。
     *
     * 超时或异常时返回 null。
     */
    internal fun nextCompletedRequest(timeout: Long): UsbRequest? {
        // `requestWait(timeout)` throws TimeoutException when nothing completes in time. That case
        // and any other exception both map to null, so callers cannot tell them apart.
        if (!sony) {
            return try {
                connection.requestWait(timeout)
            } catch (e: TimeoutException) {
                FileLogger.d(CANON_TAG, "Canon requestWait 超时（预期分支，队列无可回收请求）: timeout=${timeout}ms")
                null
            } catch (e: Exception) {
                FileLogger.e(CANON_TAG, "Canon requestWait异常", e)
                null
            }
        } else {
            return try {
                connection.requestWait(timeout)
            } catch (e: TimeoutException) {
                FileLogger.d(SONY_TAG, "Sony requestWait 超时（预期分支，队列无可回收请求）: timeout=${timeout}ms")
                null
            } catch (e: Exception) {
                FileLogger.e(SONY_TAG, "Sony requestWait异常", e)
                null
            }
        }
    }

    internal fun awaitRequest(request: UsbRequest, timeout: Long): Boolean {
        val deadline = deadlineNanos(timeout)
        // Stops on transport close, thread interrupt, deadline, or a null from
        // `nextCompletedRequest`, returning false in each case.
        while (!isClosed() && !Thread.currentThread().isInterrupted && System.nanoTime() < deadline) {
            val finished = nextCompletedRequest(remainingMillis(deadline)) ?: break
            // Identity comparison: only the exact request object counts as finished.
            if (finished === request) return true
            // 取回的是其他 request 的完成项：丢弃并继续等待。
            FileLogger.w(CANON_TAG, "Canon CommandWorker丢弃非目标request completion")
        }
        return false
    }

    /**
     * Like `awaitRequest`, but it also stops once `cancellation.isWithinWindow()` turns false.
     */
    internal fun awaitRequestCancellable(
        request: UsbRequest,
        timeout: Long,
        cancellation: ShotTimeout?
    ): Boolean {
        val deadline = deadlineNanos(timeout)
        while (!isClosed() &&
            !Thread.currentThread().isInterrupted &&
            System.nanoTime() < deadline &&
            (cancellation == null || cancellation.isWithinWindow())
        ) {
            // With a cancellation the wait is cut into slices of at most 250 ms. For example, 900
            // ms remaining waits 250 ms, then rechecks the window.
            val waitSlice = if (cancellation != null) {
                minOf(250L, remainingMillis(deadline))
            } else {
                remainingMillis(deadline)
            }

            // A null completion only means that slice ended when a cancellation is present, so the
            // loop rechecks its conditions. Without one, null ends the wait.
            val finished = nextCompletedRequest(waitSlice) ?: if (cancellation != null) {
                continue
            } else {
                break
            }

            if (finished === request) return true

            FileLogger.w(SONY_TAG, "Sony CommandWorker丢弃非目标request completion")
        }

        return false
    }
}
