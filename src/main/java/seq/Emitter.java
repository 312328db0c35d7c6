/*
 * Abstract sink whose emit takes one value plus a Kotlin Continuation.
 */
package seq;

import kotlin.coroutines.Continuation;

public abstract class Emitter {
    public abstract void emit(Object value, Continuation continuation);
}
