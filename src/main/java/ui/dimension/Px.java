/*
 * Dimension holding a positive pixel count. Equality and hash use the count alone, and toString
 * prints the bare number.
 */
package ui.dimension;

import size.Dimension;

public final class Px extends Dimension {
  public final int pixels;

  public Px(int px) {
    this.pixels = px;

    // Zero or negative counts, e.g. new Px(0), are rejected with IllegalArgumentException.
    if (px <= 0) {
      throw new IllegalArgumentException("px must be > 0.");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Px)) return false;
    Px px = (Px) o;
    if (pixels != px.pixels) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return pixels;
  }

  @Override
  public String toString() {
    return String.valueOf(pixels);
  }
}
