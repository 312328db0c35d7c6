/*
 * Coroutine continuation for the suspending emit of KeyedFlowFilter, holding the last resumed
 * result and the suspension label.
 */
package app.ui.transfer;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EmitContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final KeyedFlowFilter owner;

    public EmitContinuation(KeyedFlowFilter owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit follows the Kotlin coroutine convention for marking a resumption,
        // so emit reuses this continuation.
        label |= 0x80000000;
        return owner.emit((java.util.Map) null, this);
    }
}
