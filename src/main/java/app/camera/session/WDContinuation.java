/*
 * Frame for CameraCapabilities.isLiveViewReady keeping an extra capabilities reference with label
 * and result; resuming records the result and calls isLiveViewReady again with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WDContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public CameraCapabilities capabilities;
    public final CameraCapabilities owner;

    public WDContinuation(final CameraCapabilities cameraCapabilities, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = cameraCapabilities;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.isLiveViewReady(this);
    }
}
