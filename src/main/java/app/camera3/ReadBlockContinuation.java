/*
 * Suspension frame for Editor.readBlock. It keeps no locals beyond result and label, and re-enters
 * readBlock with null arguments once the label is flagged as resumed.
 */
package app.camera3;

public final class ReadBlockContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final app.diskcache.Editor this$0;

    public ReadBlockContinuation(app.diskcache.Editor linkPropertiesBuilderScopeImpl, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = linkPropertiesBuilderScopeImpl;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.readBlock(null, null, null, this);
    }
}
