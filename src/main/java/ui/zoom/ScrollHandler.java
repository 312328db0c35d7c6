/*
 * One-argument callback whose kind selects what it does with the shared FlingContext. Kind 0 wraps
 * a Velocity in a FlingSuspendLambda and passes it with the zoomable's scope to a0_2.x. Kind 1
 * stores an Offset as pressPoint, and other kinds start the long-press path.
 */
package ui.zoom;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.unit.Velocity;
import app.data.store.a0_2;
import app.camera.session.FlingSuspendLambda;
import app.camera3.SuspendLambdaTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ScrollHandler implements Function1 {

  public final int kind;
  public final FlingContext zoomable;

  public ScrollHandler(FlingContext zoomable, int kind) {
    this.kind = kind;
    this.zoomable = zoomable;
  }

  @Override
  public Object invoke(Object velocity) {
    switch (kind) {
      case 0: {
        Velocity velocityObj = (Velocity) velocity;
        a0_2.x(zoomable.getCoroutineScope(), null, null, new FlingSuspendLambda(zoomable, velocityObj, null), 3);
        break;
      }
      case 1: {
        zoomable.pressPoint = (Offset) velocity;
        break;
      }
      default: {
        Offset offset = (Offset) velocity;
        // Long press goes ahead only when gestureTypes contains 8 and no scale is in progress, and
        // nothing happens during a drag. Otherwise longPressExecuted is set before the
        // SuspendLambdaTask is handed off.
        if (zoomable.gestureTypes.contains(8) && !zoomable.scaling) {
          if (!zoomable.dragging) {
            zoomable.longPressExecuted = true;
            a0_2.x(zoomable.getCoroutineScope(), null, null, new SuspendLambdaTask(zoomable, offset, null, 10), 3);
          }
        }
        break;
      }
    }
    // Every kind returns Unit, but the argument must be a Velocity for kind 0 and an Offset for
    // the others, or the cast throws ClassCastException.
    return Unit.INSTANCE;
  }
}
