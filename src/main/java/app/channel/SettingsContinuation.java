/*
 * Holds the suspended state of p2_2.g across suspensions, keeping an index, a value, an owner and
 * the step label; invokeSuspend saves the resumed value in result and calls g again with zero, 0L
 * and null arguments.
 */
package app.channel;

import androidx.appcompat.widget.p2_2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SettingsContinuation extends ContinuationImpl {
    public int index;
    public int label;
    public p2_2 owner;
    public final p2_2 outer;
    public Object result;
    public Object value;

    public SettingsContinuation(p2_2 outerInstance, ContinuationImpl continuation) {
        super(continuation);

        this.outer = outerInstance;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return this.outer.g(0, 0L, null, this);
    }
}
