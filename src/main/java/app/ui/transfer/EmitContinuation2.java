/*
 * Resumes KeyedFlowFilter.emit after a suspension; result and label carry the state machine's data
 * between calls.
 */
package app.ui.transfer;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Continuation for KeyedFlowFilter.emit.
 */
public final class EmitContinuation2 extends ContinuationImpl {
    public Object result;
    public int label;
    public final KeyedFlowFilter owner;

    public EmitContinuation2(KeyedFlowFilter owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label so that emit treats the call as a resumption of this
        // continuation, not a fresh call.
        this.label = this.label | Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
