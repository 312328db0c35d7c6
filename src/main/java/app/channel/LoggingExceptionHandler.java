/*
 * Coroutine exception handler whose behaviour is chosen by kind: kind 0 ignores cancellation and
 * logs other uncaught failures under the EventChannel tag, while any other kind logs every error,
 * cancellation included, under the CameraEventUseCase tag through FileLogger.
 */
package app.channel;

import com.example.paimalink.util.FileLogger;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.CoroutineExceptionHandler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

public final class LoggingExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final int kind;

    public LoggingExceptionHandler(CoroutineContext.Key<?> contextKey, int kind) {
        super(contextKey);

        this.kind = kind;
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable error) {
        switch (this.kind) {
            case 0:
                // Only kind 0 treats a CancellationException as something not to report; the
                // default branch has no such check.
                if (error instanceof CancellationException) return;
                FileLogger.INSTANCE.e("EventChannel", "Uncaught coroutine exception in channelScope", error);
                return;
            default:
                FileLogger.INSTANCE.e("CameraEventUseCase", "EventUseCase 未捕获异常", error);
                return;
        }
    }
}
