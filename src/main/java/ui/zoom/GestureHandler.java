/*
 * Compose pointer-input handler that enters awaitPointerEventScope on the shared GestureTarget
 * with one of two blocks: RefreshAction for kind 0 and ScopeUpdaterLambda for any other kind.
 */
package ui.zoom;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.PointerInputScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class GestureHandler implements PointerInputEventHandler {

  public final int kind;
  public final GestureTarget zoomable;

  public GestureHandler(GestureTarget zoomable, int kind) {
    this.kind = kind;
    this.zoomable = zoomable;
  }

  @Override
  public Object invoke(PointerInputScope pointerInputScope, Continuation<? super Unit> continuation) {
    switch (kind) {
      case 0: {
        Object object = pointerInputScope.awaitPointerEventScope(new RefreshAction(zoomable, null), continuation);
        // Returns COROUTINE_SUSPENDED when the scope suspends and Unit once it completes,
        // discarding whatever the block produced.
        return object != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : object;
      }
      default: {
        Object object = pointerInputScope.awaitPointerEventScope(new ScopeUpdaterLambda(zoomable, null), continuation);
        return object != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : object;
      }
    }
  }
}
