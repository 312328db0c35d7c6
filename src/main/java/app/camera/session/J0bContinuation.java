/*
 * Frame for SonyCameraManager.getAllDeviceProperties keeping a manager reference, label and
 * result; resuming re-enters getAllDeviceProperties with zero as its int argument and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class J0bContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public SonyCameraManager manager;
    public final SonyCameraManager owner;

    public J0bContinuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;

        return this.owner.getAllDeviceProperties(0, this);
    }
}
