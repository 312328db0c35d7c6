package app.camera.sony

import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The deadline of one camera library operation, carried in the coroutine context so nested calls
 * share it. When it passes before [close], onTimeout runs once.
 */
class OperationTimeout(timeoutMs: Long, onTimeout: () -> Unit) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<OperationTimeout>

    private val timer = Timer("OperationTimeout", true).apply { schedule(timeoutMs) { onTimeout() } }

    fun close() = timer.cancel()
}

fun operationTimeout(timeoutMs: Long, onTimeout: () -> Unit): OperationTimeout = OperationTimeout(timeoutMs, onTimeout)
