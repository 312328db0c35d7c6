package app.camera.session;

import app.camera.CompositeLambda;
import app.camera3.CaptureEventLambda;

/**
 * Plain holder for two lambdas. Neither one is checked for null.
 */
public final class ServicePair {
    public final CaptureEventLambda first;
    public final CompositeLambda second;

    public ServicePair(final CaptureEventLambda first, final CompositeLambda second) {
        this.first = first;
        this.second = second;
    }
}
