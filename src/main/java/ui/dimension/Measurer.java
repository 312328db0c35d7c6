package ui.dimension;

import defaults.ButtonDefaultsHolder;

public interface Measurer {
  /**
   * The result is untyped, so callers cast it to the kind they expect.
   */
  Object measure(ButtonDefaultsHolder buttonDefaultsHolder);
}
