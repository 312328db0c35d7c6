/*
 * Frame for SonyCameraManager.loadStorages that saves a cursor manager reference, the label and
 * the last result, and re-enters loadStorages with itself once resumed.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class D0Continuation extends ContinuationImpl {
    public int state;
    public Object result;
    public SonyCameraManager cursor;
    public final SonyCameraManager owner;

    public D0Continuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.loadStorages(this);
    }
}
