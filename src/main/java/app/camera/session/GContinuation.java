/*
 * Frame for NikonCameraManager.readPartialObject with only label and result; resuming calls
 * readPartialObject with both long arguments and the int all zero, plus this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class GContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public final NikonCameraManager owner;

    public GContinuation(final NikonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.readPartialObject(0L, 0L, 0, this);
    }
}
