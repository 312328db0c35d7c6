/*
 * Frame for SonyCameraManager.stopInterruptListener with only label and result saved; on resume it
 * records the result and re-enters stopInterruptListener with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class W0Continuation extends ContinuationImpl {
    public int state;
    public Object result;
    public final SonyCameraManager owner;

    public W0Continuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.stopInterruptListener(this);
    }
}
