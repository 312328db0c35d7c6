/*
 * Frame for SonyCameraManager.fetchObjectInfos holding an int index and a store reference; on
 * resume the result is recorded and fetchObjectInfos is re-entered with zero and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class G0Continuation extends ContinuationImpl {
    public int state;
    public int index;
    public Object result;
    public SonyCameraManager store;
    public final SonyCameraManager owner;

    public G0Continuation(final SonyCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.fetchObjectInfos(0, this);
    }
}
