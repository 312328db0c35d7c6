/*
 * PTP command that asks the camera for buffer info by delegating to a GetBufferInfoCommand built
 * per call, wiring its callbacks to the given CompletableDeferred and AtomicReference.
 */
package app.camera.session;

import app.channel.CommandChannel;
import app.camera.LambdaDispatcher;
import app.camera.sony.GetBufferInfoCommand;
import app.camera.sony.SonyCommandType;
import kotlinx.coroutines.CompletableDeferred;
import camera.ptp.Priority;
import com.example.paimalink.camera.command.PtpCommand;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.coroutines.Continuation;

public final class SonyCheckPhotoBufferCommand implements PtpCommand {
    public final Priority realtimeBuffer;
    public final CompletableDeferred source;
    public final AtomicReference sink;

    public SonyCheckPhotoBufferCommand(final CompletableDeferred source, final AtomicReference sink) {
        this.source = source;
        this.sink = sink;
        // The priority is read once from REALTIME_BUFFER at construction and returned by getState.
        this.realtimeBuffer = SonyCommandType.REALTIME_BUFFER.getPriority();
    }

    @Override
    public final Object execute(final CommandChannel session, final Continuation completion) {
        // A new inner command is built on every execute, so repeated calls reuse the same deferred
        // and reference.
        GetBufferInfoCommand command = new GetBufferInfoCommand(
                new ContinuationCallback(source, 1),
                (kotlin.jvm.functions.Function1) new LambdaDispatcher(sink, 15)
        );
        return command.execute(session, completion);
    }

    /* ========== 覆盖的必要接口方法 ========== */
    @Override
    public final boolean isCancellable() { return true; }

    /**
     * Cancellable but never retried, and it runs without requiring an open session.
     */
    @Override
    public final boolean isRetryable() { return false; }

    @Override
    public final boolean getRequiresSession() { return false; }

    @Override
    public final Priority getState() { return realtimeBuffer; }

    @Override
    public String getCommandName() {
        return "SonyCheckPhotoBuffer";
    }
}
