/*
 * Frame for SonyCameraManager.handleCode with no saved locals beyond label and result; on resume
 * it re-enters handleCode with a code argument of zero and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CContinuation2 extends ContinuationImpl {
    public int state;
    public Object result;
    public final SonyCameraManager owner;

    public CContinuation2(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.handleCode(0, this);
    }
}
