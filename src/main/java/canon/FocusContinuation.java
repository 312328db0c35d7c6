package canon;

import app.channel.CommandChannel;

public final class FocusContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int count;
    public CanonLiveViewAction receiver;
    public CommandChannel session;
    public final CanonLiveViewAction source;
    public Object result;
    public int state;

    public FocusContinuation(CanonLiveViewAction canonLiveViewAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.source = canonLiveViewAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state and re-enters execute with a null first argument, shared
        // with ZoomContinuation.
        this.state |= Integer.MIN_VALUE;
        return this.source.execute(null, this);
    }
}
