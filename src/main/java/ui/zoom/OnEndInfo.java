/*
 * Lazily builds a one-line log message about how a zoomable gesture ended. It covers the fling
 * velocity, which gestures ran, where the double tap and two-finger scale took place, and which
 * gesture kinds are supported. Values are captured at construction, but nothing is formatted until
 * invoke runs.
 */
package ui.zoom;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.unit.Velocity;
import app.transfer3.PtpUtils;
import app.ui.ComposeCalls;
import kotlin.jvm.functions.Function0;

public final class OnEndInfo implements Function0 {

  public final Velocity velocity;
  public final boolean longPressExecuted;
  public final boolean doubleTapExecuted;
  public final Offset doubleTapPressPoint;
  public final boolean oneFingerScaleExecuted;
  public final Offset twoFingerScaleCentroid;
  public final boolean supportOneFingerScale;
  public final boolean supportTwoFingerScale;
  public final boolean supportDrag;

  public OnEndInfo(Velocity velocity, boolean longPressExecuted,
                   boolean doubleTapExecuted, Offset doubleTapPressPoint,
                   boolean oneFingerScaleExecuted,
                   Offset twoFingerScaleCentroid, boolean supportOneFingerScale,
                   boolean supportTwoFingerScale, boolean supportDrag) {
    // velocity = (vx, vy)，速度就是运动的快慢，速度有大小和方向，速度的大小我们一般直接称为“速度”，即速率
    this.velocity = velocity;
    this.longPressExecuted = longPressExecuted;
    this.doubleTapExecuted = doubleTapExecuted;
    this.doubleTapPressPoint = doubleTapPressPoint;
    this.oneFingerScaleExecuted = oneFingerScaleExecuted;
    this.twoFingerScaleCentroid = twoFingerScaleCentroid;
    this.supportOneFingerScale = supportOneFingerScale;
    this.supportTwoFingerScale = supportTwoFingerScale;
    this.supportDrag = supportDrag;
  }

  @Override
  public Object invoke() {
    // Velocity is a Compose value class. Its packed value is unboxed, and each axis is read with
    // the static getX-impl and getY-impl through ComposeCalls.impl by method name. Each axis goes
    // to PtpUtils.roundToDecimals with 2, and the two are joined as XxY.
    String velocityStr = PtpUtils.INSTANCE.roundToDecimals((Float) ComposeCalls.impl(Velocity.class, "getX-impl", ComposeCalls.impl(velocity, "unbox-impl")), 2) + "x" +
            PtpUtils.INSTANCE.roundToDecimals((Float) ComposeCalls.impl(Velocity.class, "getY-impl", ComposeCalls.impl(velocity, "unbox-impl")), 2);
    // Fields appear in constructor order after the velocity. Both Offset fields print through
    // their own toString.
    return "ZoomableState. zoomable. onEnd. velocity=" + velocityStr +
            ", longPressExecuted=" + longPressExecuted +
            ", doubleTapExecuted=" + doubleTapExecuted +
            ", doubleTapPressPoint=" + doubleTapPressPoint +
            ", oneFingerScaleExecuted=" + oneFingerScaleExecuted +
            ", twoFingerScaleCentroid=" + twoFingerScaleCentroid +
            ", supportOneFingerScale=" + supportOneFingerScale +
            ", supportTwoFingerScale=" + supportTwoFingerScale +
            ", supportDrag=" + supportDrag;
  }
}
