/*
 * Frame for LiveViewCommand.execute keeping a liveView command reference; resuming stores the
 * result and calls execute on the owner with a null first argument and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WFContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public LiveViewCommand liveView;
    public final LiveViewCommand owner;

    public WFContinuation(final LiveViewCommand liveViewCommand, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = liveViewCommand;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
