/*
 * Dimension for an undefined size, shared as one instance with a fixed label.
 */
package ui.dimension;

import size.Dimension;

public final class Undefined extends Dimension {

  public static final Undefined undefined = new Undefined();

  @Override
  public String toString() {
    return "Dimension.Undefined";
  }
}
