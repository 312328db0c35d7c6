package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for refreshStorage. The sink and session fields keep objects still needed once the
 * suspended call returns.
 */
public final class K0Continuation extends ContinuationImpl {
    public int state;
    public kotlinx.coroutines.sync.Mutex sink;
    public Object result;
    public LumixCameraSession session;
    public final LumixCameraSession owner;

    public K0Continuation(final LumixCameraSession session, final ContinuationImpl completion) {
        super(completion);
        this.owner = session;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.refreshStorage(this);
    }
}
