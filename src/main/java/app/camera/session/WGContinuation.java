/*
 * Frame for CanonCameraManager.downloadPhotoWithRetry saving a long id and a store manager;
 * resuming records the result and calls downloadPhotoWithRetry with two zero longs and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WGContinuation extends ContinuationImpl {
    public int state;
    public long id;
    public Object result;
    public CanonCameraManager store;
    public final CanonCameraManager owner;

    public WGContinuation(final CanonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.downloadPhotoWithRetry(0L, 0L, this);
    }
}
