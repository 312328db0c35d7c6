/*
 * Holds the suspended state of CommandChannel2.runAction, keeping a name, a payload, a
 * CompletableDeferred, an owner and the step label in fields; invokeSuspend saves the resumed
 * value in result and calls runAction again with this object as its only non-null argument.
 */
package app.channel;

import kotlinx.coroutines.CompletableDeferred;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EventContinuation extends ContinuationImpl {
    public CompletableDeferred block;
    public String name;
    public Object payload;
    public int label;
    public CommandChannel2 owner;
    public final CommandChannel2 outer;
    public Object result;

    public EventContinuation(CommandChannel2 commandChannel2, ContinuationImpl continuation) {
        super(continuation);

        this.outer = commandChannel2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return this.outer.runAction(null, this);
    }
}
