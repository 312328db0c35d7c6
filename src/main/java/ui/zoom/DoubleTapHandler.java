/*
 * Five-argument callback that unpacks a target shift, press point, target size, old size and
 * pointer size, then hands them, bundled in a DownloadRequest with the zoomable, to a0_2.x.
 */
package ui.zoom;

import androidx.compose.ui.geometry.Offset;
import app.data.store.a0_2;
import kotlin.Unit;
import kotlin.jvm.functions.Function5;

public final class DoubleTapHandler implements Function5 {

  public final FlingContext zoomable;

  public DoubleTapHandler(FlingContext zoomable) {
    this.zoomable = zoomable;
  }

  @Override
  public Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5) {
    // Fixed casts mean callers must pass Offset, Offset, Float, Float, Integer in this order; any
    // mismatch throws ClassCastException.
    Offset targetShift = (Offset) p1;
    Offset pressPoint = (Offset) p2;
    float targetSize = (Float) p3;
    float oldSize = (Float) p4;
    int pointerSize = (Integer) p5;
    
    // DownloadRequest receives the values in a different order from the callback's parameters,
    // with pointerSize right after the zoomable.
    a0_2.x(
            zoomable.getCoroutineScope(),
            null, null,
            new DownloadRequest(zoomable, pointerSize, pressPoint, targetSize, targetShift, oldSize, null), 3);
    return Unit.INSTANCE;
  }
}
