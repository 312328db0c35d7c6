/*
 * Resumes ItemListKt.fetchItems: it stores the value it receives in result, sets the sign bit of
 * state and calls fetchItems again with two nulls and itself.
 */
package canon;

import app.camera.cache.ItemListKt;

public final class ExchangeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;

    public ExchangeContinuation(kotlin.coroutines.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return ItemListKt.fetchItems(null, null, this);
    }
}
