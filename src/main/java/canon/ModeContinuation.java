package canon;

import app.channel.CommandChannel;

public final class ModeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CanonStandardAction receiver;
    public CommandChannel session;
    public final CanonStandardAction source;
    public Object result;
    public int state;

    public ModeContinuation(CanonStandardAction canonStandardAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.source = canonStandardAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state, then resumes through execute, the same entry point
        // ShutterContinuation uses.
        this.state |= Integer.MIN_VALUE;
        return this.source.execute(null, this);
    }
}
