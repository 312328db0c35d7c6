/*
 * Frame for SonyCameraManager.closeRuntime holding only the label and result; on resume it writes
 * the result and re-enters closeRuntime with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class R0Continuation extends ContinuationImpl {
    public int state;
    public Object result;
    public final SonyCameraManager owner;

    public R0Continuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.closeRuntime(this);
    }
}
