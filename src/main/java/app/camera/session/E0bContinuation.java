/*
 * Frame for SonyCameraManager.checkEventsReady holding an int count and an object value besides
 * label and result; on resume it re-enters checkEventsReady with itself.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class E0bContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public int count;
    public Object value;
    public final SonyCameraManager owner;

    public E0bContinuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.checkEventsReady(this);
    }
}
