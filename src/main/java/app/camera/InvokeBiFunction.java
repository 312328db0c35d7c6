/*
 * Adapts the shared PLUS Function2 from PlusIntFunction.Companion to
 * java.util.function.BiFunction, casting both arguments and the result to Integer.
 */
package app.camera;

import java.util.function.BiFunction;

public final class InvokeBiFunction implements BiFunction {
    @Override
    public final Object apply(Object first, Object second) {
        return (Integer) PlusIntFunction.Companion.getPLUS().invoke((Integer) first, (Integer) second);
    }
}
