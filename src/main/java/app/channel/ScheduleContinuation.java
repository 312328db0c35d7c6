/*
 * Holds the suspended state of PtpCommandImpl.execute, keeping a CompletableDeferred, an owner
 * reference and the step label; invokeSuspend saves the resumed value in result and calls execute
 * again with a null first argument and this object.
 */
package app.channel;

import kotlinx.coroutines.CompletableDeferred;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ScheduleContinuation extends ContinuationImpl {
    public CompletableDeferred block;
    public int label;
    public PtpCommandImpl owner;
    public final PtpCommandImpl outer;
    public Object result;

    public ScheduleContinuation(PtpCommandImpl ptpCommandImpl, ContinuationImpl continuation) {
        super(continuation);

        this.outer = ptpCommandImpl;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return this.outer.execute(null, this);
    }
}
