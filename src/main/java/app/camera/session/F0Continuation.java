/*
 * Frame for SonyCameraManager.probeBufferState, which keeps an object value, a Function1, an
 * AtomicReference holder and a lock manager across suspension; resuming re-enters probeBufferState
 * with a null first argument.
 */
package app.camera.session;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class F0Continuation extends ContinuationImpl {
    public int state;
    public Object result;
    public Object value;
    public kotlin.jvm.functions.Function1 channel;
    /**
     * The same AtomicReference instance is still reachable here after the coroutine resumes.
     */
    public AtomicReference holder;
    public SonyCameraManager lock;
    public final SonyCameraManager owner;

    public F0Continuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.probeBufferState(null, this);
    }
}
