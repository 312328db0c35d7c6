package app.photo.util;

import app.flow.ConstraintsCollector;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved frame for resuming ConstraintsCollector.collect; L$0 and J$0 keep the collector and a long
 * between suspension points.
 */
public final class FlowStepContinuation extends ContinuationImpl {
    public ConstraintsCollector L$0;
    public long J$0;
    public Object result;
    public int state;
    public final ConstraintsCollector this$0;

    public FlowStepContinuation(ConstraintsCollector constraintsCollector, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = constraintsCollector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit while leaving the low bits of state untouched.
        this.state |= Integer.MIN_VALUE;
        return this.this$0.collect(null, this);
    }
}
