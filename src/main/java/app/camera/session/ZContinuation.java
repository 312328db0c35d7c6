package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for runInitialQueries. The store field holds the manager reference while the
 * coroutine is suspended.
 */
public final class ZContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public NikonCameraManager store;
    public final NikonCameraManager owner;

    public ZContinuation(final NikonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.runInitialQueries(this);
    }
}
