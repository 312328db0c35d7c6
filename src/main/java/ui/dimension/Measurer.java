/*
 * Measures something through a Kotlin suspend-style call that takes a continuation.
 */
package ui.dimension;

import kotlin.coroutines.Continuation;

public interface Measurer {
  Object measure(Continuation continuation);
}
