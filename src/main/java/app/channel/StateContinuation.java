/*
 * Holds the suspended state of EventChannel.stop, keeping only an owner and the step label;
 * invokeSuspend saves the resumed value in result and calls stop again with this object.
 */
package app.channel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StateContinuation extends ContinuationImpl {
    public int label;
    public EventChannel owner;
    public final EventChannel outer;
    public Object result;

    public StateContinuation(EventChannel eventChannel, ContinuationImpl continuation) {
        super(continuation);

        this.outer = eventChannel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return this.outer.stop(this);
    }
}
