/*
 * Deferred log message for the zoomable's onGesture step. It holds a snapshot of the long-press
 * flag, pointer count, double-tap point and three support flags, and formats them only when invoke
 * runs.
 */
package ui.zoom;

import androidx.compose.ui.geometry.Offset;
import kotlin.jvm.functions.Function0;

public final class OnGestureInfo implements Function0 {

  public final boolean longPressExecuted;
  /**
   * Printed exactly as given; no range check is made on the count.
   */
  public final int pointCount;
  public final Offset doubleTapPressPoint;
  public final boolean supportOneFingerScale;
  public final boolean supportTwoFingerScale;
  public final boolean supportDrag;

  public OnGestureInfo(boolean longPressExecuted, int pointCount,
                       Offset doubleTapPressPoint, boolean supportOneFingerScale,
                       boolean supportTwoFingerScale, boolean supportDrag) {
    this.longPressExecuted = longPressExecuted;
    this.pointCount = pointCount;
    this.doubleTapPressPoint = doubleTapPressPoint;
    this.supportOneFingerScale = supportOneFingerScale;
    this.supportTwoFingerScale = supportTwoFingerScale;
    this.supportDrag = supportDrag;
  }

  @Override
  public Object invoke() {
    // Returns a String typed as Object to satisfy Function0, with fields in constructor order.
    return "ZoomableState. zoomable. onGesture. longPressExecuted=" + longPressExecuted +
            ", pointCount=" + pointCount + ", doubleTapPressPoint=" + doubleTapPressPoint +
            ", supportOneFingerScale=" + supportOneFingerScale +
            ", supportTwoFingerScale=" + supportTwoFingerScale + ", supportDrag=" + supportDrag;
  }
}
