/*
 * Holds a Function0 and a CompositeLambda as two final fields set once in the constructor, with no
 * behaviour.
 */
package app.camera.session;

import app.camera.CompositeLambda;
import kotlin.jvm.functions.Function0;

public final class ServicePair {
    public final Function0<?> first;
    public final CompositeLambda second;

    public ServicePair(final Function0<?> first, final CompositeLambda second) {
        this.first = first;
        this.second = second;
    }
}
