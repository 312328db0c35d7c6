/*
 * Holds the suspended state of CommandChannel.sendRaw: a byte buffer, an index array, a count, a
 * mark and the step label stay in fields across suspensions, and invokeSuspend saves the resumed
 * value in result and re-enters sendRaw with zero and null arguments.
 */
package app.channel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PollingContinuationA extends ContinuationImpl {
    public byte[] bytes;
    public int count;
    public int[] indices;
    public int label;
    public int mark;
    public CommandChannel owner;
    public final CommandChannel outer;
    public Object result;

    public PollingContinuationA(CommandChannel commandChannel, ContinuationImpl continuation) {
        super(continuation);

        this.outer = commandChannel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return this.outer.sendRaw(0, null, this);
    }
}
