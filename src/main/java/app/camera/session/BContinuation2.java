/*
 * Frame for SonyCameraManager.refreshState that keeps one extra manager reference and the last
 * result, then re-enters refreshState with itself as the only argument when resumed.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class BContinuation2 extends ContinuationImpl {
    public int state;
    public Object result;
    public SonyCameraManager manager;
    public final SonyCameraManager owner;

    public BContinuation2(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.refreshState(this);
    }
}
