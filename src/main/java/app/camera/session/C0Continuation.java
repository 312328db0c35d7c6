/*
 * Frame for SonyCameraManager.clearMtpCache holding the label, last result and a cursor manager
 * reference; resuming writes the result and calls clearMtpCache again with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class C0Continuation extends ContinuationImpl {
    public int state;
    public Object result;
    public SonyCameraManager cursor;
    public final SonyCameraManager owner;

    public C0Continuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.clearMtpCache(this);
    }
}
