/*
 * Waits delayMillis, then tells the handler its settle window expired, passing timeoutMillis on.
 */
package app.camera3

import kotlinx.coroutines.delay

class DelayedWorkerTask(
    private val delayMillis: Long,
    private val worker: UsbConnectionHandler,
    private val timeoutMillis: Long
) {
    suspend fun run() {
        delay(delayMillis)
        worker.onSettleWindowExpired(timeoutMillis)
    }
}
