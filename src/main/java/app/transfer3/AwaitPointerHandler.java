/*
 * Pointer-input handler that runs a PointerConsumeCoroutine inside awaitPointerEventScope and
 * reports Unit once that call completes.
 */
package app.transfer3;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.PointerInputScope;

import touch.gesture.PointerConsumeCoroutine;

public final class AwaitPointerHandler implements PointerInputEventHandler {
    public static final AwaitPointerHandler INSTANCE = new AwaitPointerHandler();

    @Override
    public final Object invoke(PointerInputScope scope, kotlin.coroutines.Continuation continuation) {
        Object result = scope.awaitPointerEventScope(new PointerConsumeCoroutine(1, null), continuation);
        // A suspended call must hand the suspension marker back unchanged so the caller's
        // coroutine can resume later; only a finished call is turned into Unit.
        if (result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return kotlin.Unit.INSTANCE;
    }
}
