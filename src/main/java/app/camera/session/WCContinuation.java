/*
 * Frame for CameraCapabilities.extractJpegFrame with only label and result saved; when resumed it
 * stores the result and re-enters extractJpegFrame with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WCContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public final CameraCapabilities owner;

    public WCContinuation(final CameraCapabilities cameraCapabilities, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = cameraCapabilities;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.extractJpegFrame(this);
    }
}
