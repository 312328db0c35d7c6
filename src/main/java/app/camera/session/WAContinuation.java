/*
 * Frame for CameraCapabilities.queryCapability that saves only label and result; resuming writes
 * the result into the frame and calls queryCapability again with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WAContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public final CameraCapabilities owner;

    public WAContinuation(final CameraCapabilities cameraCapabilities, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = cameraCapabilities;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.queryCapability(this);
    }
}
