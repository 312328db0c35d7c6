/*
 * Suspension frame for Editor.flush. It keeps the editor and a SuspendLambda across suspension,
 * then stores the result, sets label's top bit and calls flush with itself, returning whatever
 * flush returns.
 */
package app.camera3;

public final class LinkRetryContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public app.diskcache.Editor L$0;
    public kotlin.coroutines.jvm.internal.SuspendLambda L$1;
    public Object result;
    public int label;
    public final app.diskcache.Editor this$0;

    public LinkRetryContinuation(app.diskcache.Editor linkPropertiesBuilderScopeImpl, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = linkPropertiesBuilderScopeImpl;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.flush(null, this);
    }
}
