/*
 * Frame for SonyCameraManager.loadHandles keeping an int index and a store manager; when resumed
 * it writes the result and calls loadHandles again with zero as the int argument.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class F0bContinuation extends ContinuationImpl {
    public int state;
    public int index;
    public Object result;
    public SonyCameraManager store;
    public final SonyCameraManager owner;

    public F0bContinuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.loadHandles(0, this);
    }
}
