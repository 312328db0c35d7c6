/*
 * Suspension frame for ItemLoader.loadBlock. It keeps a loader reference and one other local
 * across a suspension, then records the result and re-enters loadBlock with itself.
 */
package app.camera3;

public final class BlockSendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public f4.ItemLoader L$0;
    public Object L$1;
    public Object result;
    public int label;
    public final f4.ItemLoader this$0;

    public BlockSendContinuation(f4.ItemLoader imageLoader, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = imageLoader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit of label tells the re-entered method that this is a resumed call
        // rather than a fresh one.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.loadBlock(this);
    }
}
