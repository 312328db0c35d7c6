/*
 * Frame for NikonCameraManager.listJpegObjects holding an int index beside label and result;
 * resuming records the result and re-enters listJpegObjects with zero and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ZeroArgContinuation extends ContinuationImpl {
    public int state;
    public int index;
    public Object result;
    public final NikonCameraManager owner;

    public ZeroArgContinuation(final NikonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.listJpegObjects(0, this);
    }
}
