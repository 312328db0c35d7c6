/*
 * Deferred log message for scaling by content size. It keeps the original size, the current size
 * and the scale factor as packed long values and turns them into text only when invoke runs.
 */
package ui.zoom;

import androidx.compose.ui.unit.IntSize;
import app.ui.ComposeCalls;
import com.github.panpf.zoomimage.util.ScaleFactorCompat;
import kotlin.jvm.functions.Function0;

public final class ScaleInfo implements Function0 {
  
  /**
   * Both sizes are packed IntSize values, decoded only in invoke through IntSize's static
   * toString-impl.
   */
  public final long contentOriginSize;
  public final long contentSize;
  public final long scaleFactor;

  public ScaleInfo(long contentOriginSize, long contentSize, long scaleFactor) {
    this.contentOriginSize = contentOriginSize;
    this.contentSize = contentSize;
    this.scaleFactor = scaleFactor;
  }

  @Override
  public Object invoke() {
    String originSize = (String) ComposeCalls.impl(IntSize.class, "toString-impl", contentOriginSize);
    String newSize = (String) ComposeCalls.impl(IntSize.class, "toString-impl", contentSize);
    // The scale factor uses ScaleFactorCompat's short string form rather than a full toString.
    String factor = (String) ComposeCalls.impl(ScaleFactorCompat.class, "toShortString-impl", scaleFactor);
    return "ZoomableState. graphicsLayer. scaleByContentSize. contentOriginSize=" + originSize
            + ", contentSize=" + newSize + ", scaleFactor=" + factor;
  }
}
