/*
 * Frame for CanonCameraManager.resetSession saving a cursor manager reference with label and
 * result; resuming stores the result and re-enters resetSession with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class T0Continuation extends ContinuationImpl {
    public int state;
    public CanonCameraManager cursor;
    public Object result;
    public final CanonCameraManager owner;

    public T0Continuation(final CanonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.resetSession(this);
    }
}
