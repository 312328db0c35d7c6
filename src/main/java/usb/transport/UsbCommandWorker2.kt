/*
 * Runs bulk USB transfers over one device connection using a small fixed pool of UsbRequest
 * objects: three IN requests with 16 KiB direct buffers, one first-packet buffer sized to the IN
 * endpoint's max packet size, and one OUT request. The receive and send methods call
 * ensureInitialized, queue a request and then pull completions with connection.requestWait,
 * matching each completion to what was queued either by object identity or by an integer slot tag.
 * requestWait can return any completed request on the connection, so completions that don't match
 * are discarded. A request that can't be reaped after cancel triggers release(), and the next call
 * rebuilds the pool. Outcomes go to resultListener as enum values, and most transfer failures come
 * back as -1, -2, null or false.
 */
package usb.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 * closedProvider is checked before the pool is built and on every pass of awaitCompletion. Each
 * rebuild calls inRequestFactory three times and outRequestFactory once.
 */
class UsbCommandWorker2(
    private val connection: UsbDeviceConnection,
    private val endpointIn: UsbEndpoint,
    endpointOut: UsbEndpoint,
    private val closedProvider: () -> Boolean,
    private val inRequestFactory: () -> UsbRequest,
    private val outRequestFactory: () -> UsbRequest,
    private val resultListener: (Enum<*>) -> Unit,
) {
    /**
     * Guards building and releasing the pool. cancelAndReap and cancelInFlight take it before
     * calling release().
     */
    internal val lock = Any()
    /**
     * The slot index is also the clientData tag in receiveAll. Slot 0 is shared with
     * receiveFirstPacket and slot 2 with receiveSinglePacket.
     */
    private val inRequests = arrayOfNulls<UsbRequest>(INPUT_SLOT_COUNT)
    private val inBuffers = arrayOfNulls<ByteBuffer>(INPUT_SLOT_COUNT)
    /**
     * Capacity is exactly endpointIn.maxPacketSize, and it is queued on the slot 0 request.
     */
    private var firstPacketBuffer: ByteBuffer? = null
    private var outRequest: UsbRequest? = null
    /**
     * Volatile, so the lock-free check at the top of ensureInitialized sees a value written by
     * another thread.
     */
    @Volatile
    private var initialized = false

    fun ensureInitialized() {
        if (initialized) return
        synchronized(lock) {
            // Second check under the lock, because another thread may have finished the build
            // while this one waited.
            if (initialized) return
            if (closedProvider()) throw IllegalStateException("UsbTransportLayer is closed")
            try {
                firstPacketBuffer = ByteBuffer.allocateDirect(endpointIn.maxPacketSize)
                for (slot in 0 until INPUT_SLOT_COUNT) {
                    inRequests[slot] = inRequestFactory()
                    inBuffers[slot] = ByteBuffer.allocateDirect(INPUT_BUFFER_CAPACITY)
                }
                outRequest = outRequestFactory()
                initialized = true
            } catch (t: Exception) {
                // Frees whatever requests were already created and leaves initialized false, so a
                // later call starts the build from scratch.
                release()
                throw t
            }
        }
        // Only the thread that actually built the pool reaches this log; both early returns skip
        // it.
        FileLogger.i(
            TAG,
            "Nikon CommandWorker已初始化: first=${endpointIn.maxPacketSize}B, " +
                    "IN=${INPUT_SLOT_COUNT}x${INPUT_BUFFER_CAPACITY}B, OUT=1",
        )
    }


    /**
     * Reads one packet of exactly maxPacketSize bytes through slot 0, making up to MAX_ZLP_RETRIES
     * (5) attempts, where both zero-length packets and reaped timeouts use up an attempt. Returns
     * the byte count on success. It returns -1 on a queue failure, an unreaped timeout, or when
     * attempts run out after any timeout. It returns -2 when every attempt produced a zero-length
     * packet.
     */
    suspend fun receiveFirstPacket(dest: ByteArray, expectedSize: Int): Int {
        ensureInitialized()
        val request = inRequests[0] ?: return -1
        val buffer = firstPacketBuffer ?: return -1

        // For example, with a max packet size of 512, expectedSize must be 512 and dest must hold
        // at least 512 bytes.
        require(expectedSize == buffer.capacity()) {
            "Nikon first packet must equal endpoint max packet size: $expectedSize != ${buffer.capacity()}"
        }
        require(dest.size >= expectedSize) {
            "Nikon first packet destination is too small: ${dest.size} < $expectedSize"
        }
        var zlpRetries = 0
        var hadTimeout = false
        while (zlpRetries < MAX_ZLP_RETRIES) {
            zlpRetries++
            buffer.clear()
            val queued = try {
                request.queue(buffer)
            } catch (e: Exception) {
                FileLogger.e(
                    TAG, "Nikon首包IN queue异常", e
                )
                resultListener(PacketOutcome.RECEIVED_QUEUE_FAILED)
                return -1
            }
            if (!queued) {
                FileLogger.e(TAG, "Nikon首包IN queue返回false")
                resultListener(PacketOutcome.RECEIVED_QUEUE_FAILED)
                return -1
            }

            val completed = awaitCompletion(
                request, RECEIVE_DATA_TIMEOUT_MS,
            )
            if (!completed) {
                // The cancelled request has to come back from the connection before it can be
                // queued again. The reap window is min(1000, 30000) = 1000 ms.
                val reaped = cancelAndReap(
                    request,
                    CANCEL_REAP_TIMEOUT_MS.coerceAtMost(RECEIVE_DATA_TIMEOUT_MS),
                )
                if (!reaped) {
                    FileLogger.e(
                        TAG,
                        "Nikon首包IN reap失败；释放worker，下次操作重建"
                    )
                    resultListener(PacketOutcome.RECEIVED_FAILED)
                    return -1
                }
                // Remembers that at least one attempt timed out, so running out of attempts is
                // reported as a failure rather than as all-ZLP.
                hadTimeout = true
                FileLogger.w(
                    TAG,
                    "Nikon首包IN等待失败，重试 $zlpRetries/$MAX_ZLP_RETRIES"
                )
                // Suspends for 50 ms before retrying after a timeout; a zero-length packet is
                // retried right away.
                delay(50L)
                continue
            }

            // After completion, position equals the number of bytes the transfer wrote, so 0 means
            // a zero-length packet.
            val received = buffer.position()
            if (received == 0) {
                FileLogger.w(
                    TAG,
                    "Nikon首包IN收到ZLP，重试 $zlpRetries/$MAX_ZLP_RETRIES"
                )
                continue
            }

            buffer.flip()
            buffer.get(dest, 0, received)
            resultListener(PacketOutcome.FIRST_PACKET_SUCCESS)
            return received
        }

        // For example, ZLP, timeout, ZLP, ZLP, ZLP gives RECEIVED_FAILED and -1, while five ZLPs
        // fall through to RECEIVED_ALL_ZLP and -2.
        if (hadTimeout) {
            resultListener(PacketOutcome.RECEIVED_FAILED)
            return -1
        }

        resultListener(PacketOutcome.RECEIVED_ALL_ZLP)
        return -2
    }

    /**
     * One transfer on slot 2, with no retries and no resultListener report. Returns the byte
     * count, 0 for a non-positive expectedSize or a zero-length packet, and -1 on a queue failure
     * or timeout.
     */
    fun receiveSinglePacket(dest: ByteArray, expectedSize: Int, timeoutMs: Long): Int {
        if (expectedSize <= 0) return 0
        ensureInitialized()
        val request = inRequests[SINGLE_PACKET_SLOT] ?: return -1
        val buffer = inBuffers[SINGLE_PACKET_SLOT] ?: return -1
        // For example, expectedSize 20000 is clamped to 16384, so dest only needs 16384 bytes.
        val requestSize = expectedSize.coerceAtMost(buffer.capacity())
        require(dest.size >= requestSize) {
            "Nikon single packet destination is too small: ${dest.size} < $requestSize"
        }

        buffer.clear()
        // The limit caps the transfer length at requestSize.
        buffer.limit(requestSize)
        val queued = try {
            request.queue(buffer)
        } catch (e: Exception) {
            FileLogger.e(TAG, "Nikon CommandWorker单包queue异常", e)
            return -1
        }
        if (!queued) return -1
        if (!awaitCompletion(request, timeoutMs)) {
            // Reap window is capped at 1000ms and never exceeds the caller's budget.
            cancelAndReap(request, CANCEL_REAP_TIMEOUT_MS.coerceAtMost(timeoutMs))
            // If the reap failed, cancelAndReap has already released the pool, so -1 covers both
            // outcomes.
            return -1
        }

        val received = buffer.position()
        if (received <= 0) return received
        buffer.flip()
        buffer.get(dest, 0, received)
        return received
    }

    /**
     * Reads exactly size bytes, keeping up to three IN requests of at most 16384 bytes each in
     * flight. Returns the filled array, or null after reporting a failure outcome. An empty array
     * comes back for size <= 0.
     */
    fun receiveAll(size: Int): ByteArray? {
        if (size <= 0) return ByteArray(0)
        ensureInitialized()
        val dest = ByteArray(size)
        // pending[slot] is the byte count requested on a slot that is still in flight; 0 means the
        // slot is idle.
        val pending = IntArray(INPUT_SLOT_COUNT)
        for (slot in 0 until INPUT_SLOT_COUNT) {
            // The tag lets a completion returned by requestWait be mapped back to its slot.
            inRequests[slot]?.setClientData(slot)
        }

        var received = 0
        var remaining = size
        var nextQueueSlot = 0

        var zlpRetries = 0
        try {
            try {
                // Prime the IN slots before waiting for completions.
                while (nextQueueSlot < INPUT_SLOT_COUNT && remaining > 0) {
                    // For example, size 40000 primes the slots with 16384, 16384 and 7232 bytes,
                    // leaving remaining at 0.
                    val requestSize = remaining.coerceAtMost(INPUT_BUFFER_CAPACITY)
                    if (!queueInSlot(nextQueueSlot, requestSize)) {
                        resultListener(PacketOutcome.RECEIVED_QUEUE_FAILED)
                        return null
                    }
                    pending[nextQueueSlot] = requestSize
                    remaining -= requestSize
                    nextQueueSlot++
                }

                while (true) {
                    // Done once nothing is left to request and no slot is in flight.
                    if (remaining <= 0 && pending.all { it <= 0 }) {
                        resultListener(PacketOutcome.RECEIVED_DATA_SUCCESS)
                        return dest
                    }

                    val completed = try {
                        // Waits up to 5000 ms for any completion on the connection. A
                        // TimeoutException or any other error becomes null and is reported as an
                        // operation timeout.
                        connection.requestWait(5_000L)
                    } catch (e: Exception) {
                        FileLogger.e(
                            TAG,
                            "Nikon receiveAll等待异常",
                            e
                        )
                        null
                    }

                    if (completed == null) {
                        resultListener(PacketOutcome.RECEIVED_OPERATION_TIMEOUT)
                        return null
                    }

                    val slot = completed.clientData as? Int
                    if (slot == null) {
                        FileLogger.w(TAG, "Nikon receiveAll completion缺少slot tag")
                        continue
                    }

                    // A tag out of range, or a slot with nothing pending, marks a stale
                    // completion, and it is skipped.
                    if (slot !in 0 until INPUT_SLOT_COUNT || pending[slot] <= 0) {
                        FileLogger.w(
                            TAG, "Nikon receiveAll收到非pending completion: slot=$slot"
                        )
                        continue
                    }

                    val buffer = inBuffers[slot] ?: return null
                    val chunkReceived = buffer.position()
                    val chunkRequested = pending[slot]
                    // On a zero-length packet the same slot is requeued with the same length. The
                    // counter tracks consecutive zero-length packets across all slots, so the
                    // sixth in a row fails after five requeues.
                    if (chunkReceived == 0) {
                        if (zlpRetries >= MAX_ZLP_RETRIES) {
                            resultListener(PacketOutcome.RECEIVED_ALL_ZLP)
                            return null
                        }
                        zlpRetries++
                        if (!queueInSlot(slot, chunkRequested)) {
                            resultListener(
                                PacketOutcome.RECEIVED_QUEUE_FAILED
                            )
                            return null
                        }
                        continue
                    }

                    // Any data resets the zero-length counter.
                    zlpRetries = 0
                    pending[slot] = 0
                    if (chunkReceived > chunkRequested) {
                        FileLogger.w(
                            TAG,
                            "Nikon receiveAll超额: requested=$chunkRequested, received=$chunkReceived"
                        )
                    }
                    buffer.flip()
                    // Data is appended at offset received in the order completions arrive.
                    buffer.get(dest, received, chunkReceived)
                    received += chunkReceived
                    // A short read pushes the shortfall back into remaining. Continuing the 40000
                    // example, if slot 0 returns 10000 of its 16384, remaining becomes 6384 and
                    // slot 0 is requeued for 6384.
                    remaining += (chunkRequested - chunkReceived).coerceAtLeast(0)
                    // Requeue the freed slot with what is still outstanding.
                    val requestSize = remaining.coerceAtMost(INPUT_BUFFER_CAPACITY)
                    remaining -= requestSize
                    // A size of 0 leaves the slot idle, with pending still 0.
                    if (requestSize > 0) {
                        if (!queueInSlot(slot, requestSize)) {
                            resultListener(
                                PacketOutcome.RECEIVED_QUEUE_FAILED
                            )
                            return null
                        }
                        pending[slot] = requestSize
                    }
                }
            } catch (e: Exception) {
                // Also catches errors such as copying past the end of dest, which are reported as
                // RECEIVED_FAILED.
                FileLogger.e(
                    TAG, "Nikon receiveAll异常: received=$received/$size", e
                )
                resultListener(PacketOutcome.RECEIVED_FAILED)
                return null
            }
        } finally {
            // Runs on every return, so slots still in flight are cancelled and reaped. After
            // success every pending entry is 0 and nothing is cancelled.
            cancelInFlight(pending)
        }
    }

    /**
     * Cancels and closes every request, ignoring errors, then clears all slots so the next
     * ensureInitialized rebuilds. The callers in this class hold lock when they call it.
     */
    fun release() {
        inRequests.forEach { request ->
            if (request != null) {
                runCatching { request.cancel() }
                runCatching { request.close() }
            }
        }
        runCatching { outRequest?.cancel() }

        runCatching { outRequest?.close() }
        inRequests.fill(null)
        inBuffers.fill(null)
        firstPacketBuffer = null
        outRequest = null
        initialized = false
    }


    /**
     * Returns true only when this exact request is returned. It stops on close, on thread
     * interrupt, at the deadline, or when a wait yields nothing. Every other completion it pulls
     * is consumed and dropped.
     */
    private fun awaitCompletion(request: UsbRequest, timeoutMs: Long): Boolean {
        val deadlineNanos = deadlineNanos(timeoutMs)
        while (!closedProvider() && !Thread.currentThread().isInterrupted && System.nanoTime() < deadlineNanos) {
            val completed = awaitRequest(remainingMillis(deadlineNanos)) ?: break
            if (completed === request) return true
            FileLogger.w(
                TAG,
                "Nikon CommandWorker丢弃非目标request completion"
            )
        }
        return false

    }
    /**
     * Returns false if the slot was released or if queue fails or throws.
     */
    private fun queueInSlot(slot: Int, length: Int): Boolean {
        val request = inRequests[slot] ?: return false
        val buffer = inBuffers[slot] ?: return false
        buffer.clear()
        buffer.limit(length)
        return try {
            request.queue(buffer)
        } catch (e: Exception) {
            FileLogger.e(
                TAG, "Nikon receiveAll queue异常: slot=$slot, length=$length", e
            )
            false
        }
    }

    /**
     * Cancels every pending slot, then reaps for up to 1000 ms, matching completions by identity.
     * A slot whose cancel throws is treated as no longer in flight.
     */
    private fun cancelInFlight(pending: IntArray) {
        var inFlight = 0
        for (slot in 0 until INPUT_SLOT_COUNT) {
            if (pending[slot] > 0) {
                val req = inRequests[slot] ?: continue
                try {
                    req.cancel()
                    inFlight++
                } catch (t: Exception) {
                    pending[slot] = 0
                    FileLogger.w(
                        TAG,
                        "Nikon receiveAll取消异常: slot=$slot",
                        t
                    )
                }
            }
        }
        if (inFlight == 0) return
        val deadline = deadlineNanos(CLEANUP_REAP_TIMEOUT_MS)
        while (inFlight > 0 && System.nanoTime() < deadline) {
            val req = try {
                connection.requestWait(remainingMillis(deadline))
            } catch (t: Exception) {
                FileLogger.w(
                    TAG,
                    "Nikon receiveAll reap异常",
                    t
                )
                null
            } ?: break
            val slot = inRequests.indexOfFirst { it === req }
            // Completions that are unrelated or already accounted for are ignored and don't lower
            // the count.
            if (slot < 0 || pending[slot] <= 0) continue
            pending[slot] = 0
            inFlight--
        }
        if (inFlight > 0) {
            FileLogger.w(
                TAG, "Nikon receiveAll cleanup still pending: $inFlight"
            )
            // A request the connection still holds must not be queued again: the worker is rebuilt on next use.
            synchronized(lock) { release() }
        }
    }

    /**
     * Returns null for both timeout and error, so callers treat both as "no completion".
     */
    private fun awaitRequest(timeoutMs: Long): UsbRequest? {
        return try {
            connection.requestWait(timeoutMs)
        } catch (e: TimeoutException) {
            // Expected when nothing completes within the wait; logged at debug level only.
            FileLogger.d(
                TAG,
                "Nikon requestWait 超时（预期分支，队列无可回收请求）: timeout=${timeoutMs}ms",
            )
            null
        } catch (e: Exception) {
            FileLogger.e(TAG, "Nikon requestWait异常", e)
            null
        }
    }

    /** Sends [bytes] on the OUT request and waits up to [timeoutMs] for its completion. */
    fun sendOut(timeoutMs: Long, bytes: ByteArray): Boolean? {
        // 无预算→拒绝入队。
        if (timeoutMs <= 0L) {
            // A non-positive budget is rejected before ensureInitialized runs, so nothing is
            // queued.
            FileLogger.e(
                TAG, "Nikon sendOut 预算非法: timeoutMs=$timeoutMs，拒绝入队"
            )
            return false
        }
        return try {
            ensureInitialized()
            val req = outRequest ?: return false
            // A fresh direct buffer is allocated per call. After flip the limit equals bytes.size,
            // so exactly those bytes are sent.
            val buffer = ByteBuffer.allocateDirect(bytes.size)
            buffer.put(bytes)
            buffer.flip()
            val queued = try {
                req.queue(buffer)
            } catch (e: Exception) {
                FileLogger.e(TAG, "Nikon CommandWorker OUT queue异常", e)
                false
            }
            // If the request was not queued the result is false. If it completed the result is
            // true. On timeout it is cancelled and reaped within min(1000, timeoutMs), and the
            // result is false either way.
            if (!queued) false
            else if (awaitCompletion(req, timeoutMs)) true
            else {
                cancelAndReap(req, CANCEL_REAP_TIMEOUT_MS.coerceAtMost(timeoutMs))
                false
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            FileLogger.e(TAG, "Nikon CommandWorker OUT异常", t)
            false
        }
    }

    /**
     * Cancels the in-flight request and waits up to [timeoutMs] for its completion.
     * Returns true if the request is reaped; otherwise releases the worker and returns false.
     */
    fun cancelAndReap(request: UsbRequest, timeoutMs: Long): Boolean {
        // runCatching lets a failed cancel still go on to the reap attempt.
        val cancelOutcome = runCatching { request.cancel() }
        cancelOutcome.exceptionOrNull()?.let { cause ->
            FileLogger.w(TAG, "Nikon CommandWorker取消request异常", cause)
        }
        val cancelSucceeded = cancelOutcome.isSuccess

        // Each wait is bounded by the remaining time, so the budget holds even if
        // completions for other requests keep arriving.
        val deadline = deadlineNanos(timeoutMs)
        // Exits at the deadline or when a wait returns nothing, and returns true only on an
        // identity match.
        while (System.nanoTime() < deadline) {
            val req = awaitRequest(remainingMillis(deadline)) ?: break
            if (req === request) return true
            // A different completion arrived during reap: drop it.
        }
        FileLogger.w(
            TAG, "Nikon CommandWorker cancelAndReap 未取回完成项(cancel=$cancelSucceeded, 窗口=${timeoutMs}ms)，残留请求可能毒化后续等待；worker 已释放，下次操作会重建"
        )
        synchronized(lock) { release() }  // force worker rebuild on next attempt
        return false
    }

    private companion object {
        const val TAG = "NikonUsbCommandWorker"
        const val INPUT_SLOT_COUNT = 3
        const val INPUT_BUFFER_CAPACITY = 16 * 1024
        /**
         * Receiving a single packet uses the last slot, index 2.
         */
        const val SINGLE_PACKET_SLOT = INPUT_SLOT_COUNT - 1
        const val RECEIVE_DATA_TIMEOUT_MS = 30_000L
        const val CLEANUP_REAP_TIMEOUT_MS = 1_000L
        const val CANCEL_REAP_TIMEOUT_MS = 1_000L
        const val MAX_ZLP_RETRIES = 5
    }
}
