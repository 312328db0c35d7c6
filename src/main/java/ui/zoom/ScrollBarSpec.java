/*
 * Scroll bar appearance holding color, thickness and margin as packed Compose value-class
 * primitives, with one shared DEFAULT. Equality, hashing and toString all go through the value
 * classes' static -impl helpers via ComposeCalls.impl, so two specs are equal exactly when all
 * three values match.
 */
package ui.zoom;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.unit.Dp;
import app.ui.ComposeCalls;

public final class ScrollBarSpec {

  public static final ScrollBarSpec DEFAULT = new ScrollBarSpec();

  public final long color;
  public final float size;
  public final float margin;

  public ScrollBarSpec() {
    // ARGB with alpha 0xB2, about 70% opaque (178/255), over a grey whose three channels are
    // equal.
    color = ColorKt.Color(0xB2888888L);
    // Size and margin are Dp values built from 3 and 6 by ComposeCalls.constructor_impl, and
    // equals and hashCode treat them as Dp.
    size = ComposeCalls.constructor_impl(3);
    margin = ComposeCalls.constructor_impl(6);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ScrollBarSpec)) return false;
    ScrollBarSpec scrollBarSpec = (ScrollBarSpec) o;
    // Color is a packed long and Dp a float, each compared through its own static equals-impl0.
    if (!(Boolean) ComposeCalls.impl(Color.class, "equals-impl0", color, scrollBarSpec.color)) return false;
    if (!(Boolean) ComposeCalls.impl(Dp.class, "equals-impl0", size, scrollBarSpec.size)) return false;
    return (Boolean) ComposeCalls.impl(Dp.class, "equals-impl0", margin, scrollBarSpec.margin);
  }

  @Override
  public int hashCode() {
    // Hash chain covers the same three values as equals with a 31 multiplier, so equal specs get
    // equal hashes.
    int result = (Integer) ComposeCalls.impl(Color.class, "hashCode-impl", color);
    result = 31 * result + (Integer) ComposeCalls.impl(Dp.class, "hashCode-impl", size);
    result = 31 * result + (Integer) ComposeCalls.impl(Dp.class, "hashCode-impl", margin);
    return result;
  }

  @Override
  public String toString() {
    return "ScrollBarSpec(color=" +
            ComposeCalls.impl(Color.class, "toString-impl", color) +
            ", size=" +
            ComposeCalls.impl(Dp.class, "toString-impl", size) +
            ", margin=" +
            ComposeCalls.impl(Dp.class, "toString-impl", margin) +
            ")";
  }
}
