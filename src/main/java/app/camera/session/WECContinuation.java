/*
 * Frame for CameraCapabilities.sendAfLock saving a capabilities reference besides label and
 * result; on resume it writes the result and re-enters sendAfLock with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WECContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public CameraCapabilities capabilities;
    public final CameraCapabilities owner;

    public WECContinuation(final CameraCapabilities cameraCapabilities, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = cameraCapabilities;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.sendAfLock(this);
    }
}
