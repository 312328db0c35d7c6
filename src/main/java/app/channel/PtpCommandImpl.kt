/*
 * Adapts an Action to PtpCommand. execute runs the action on the given channel and copies the
 * outcome into the CompletableDeferred, so anyone awaiting it sees either the result or the
 * exception. The exception is also rethrown to the coroutine running execute. The name, priority
 * and cancellable flag are copied from the action once, at construction. isRetryable and
 * requiresSession always report false.
 */
package app.channel

import camera.ptp.Action
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

class PtpCommandImpl(
    private val command: Action,
    private val scope: CompletableDeferred<Any?>,
) : PtpCommand {
    private val name: String = command.name
    private val priority: Priority = command.priority
    private val deferrable: Boolean = command.isCancellable

    override suspend fun execute(channel: CommandChannel): Boolean {
        try {
            val result = command.execute(channel)
            scope.complete(result)
            return true
        } catch (e: CancellationException) {
            scope.completeExceptionally(e)
            throw e
        } catch (e: Exception) {
            scope.completeExceptionally(e)
            throw e
        }
    }

    override val state: Priority
        get() = priority

    override val isCancellable: Boolean
        get() = deferrable

    override val isRetryable: Boolean
        get() = false

    override val requiresSession: Boolean
        get() = false

    override val commandName: String
        get() = name
}
