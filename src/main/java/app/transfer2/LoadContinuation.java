/*
 * Frame with a Candidate field for resuming TransferCache.fetchRemoteState; it has no owner and
 * re-enters through the shared TransferCache.INSTANCE with two null arguments.
 */
package app.transfer2;

import java.util.Set;

public final class LoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Candidate candidate;
    public Object result;
    public int label;

    public LoadContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        
        return TransferCache.INSTANCE.fetchRemoteState(null, null, this);
    }
}
