/*
 * Wraps a Kotlin Function2 as a java.util.function.BiFunction whose result is cast to Integer.
 */
package app.camera;

import java.util.function.BiFunction;

public final class MethodBiFunction implements BiFunction {
    public final int id;
    public final kotlin.jvm.functions.Function2 method;

    public MethodBiFunction(kotlin.jvm.functions.Function2 method, int i) {
        this.id = i;
        this.method = method;
    }

    @Override
    public final Object apply(Object first, Object second) {
        int i = this.id;
        kotlin.jvm.functions.Function2 method = this.method;
        // The switch has only a default branch, so id never changes the outcome; every value
        // forwards both arguments to method.
        switch (i) {
            default:
                return (Integer) method.invoke(first, second);
        }
    }
}
