/*
 * Holds the suspended state of CommandChannel.execute, keeping the PtpTransactionSpec, an index, a
 * count and the step label in fields; invokeSuspend saves the resumed value in result and calls
 * execute again with a null first argument and this object.
 */
package app.channel;

import camera.ptp.PtpTransactionSpec;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PollingContinuationB extends ContinuationImpl {
    public int count;
    public PtpTransactionSpec flow;
    public int index;
    public int label;
    public CommandChannel owner;
    public final CommandChannel outer;
    public Object result;

    public PollingContinuationB(CommandChannel commandChannel, ContinuationImpl continuation) {
        super(continuation);

        this.outer = commandChannel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return this.outer.execute(null, this);
    }
}
