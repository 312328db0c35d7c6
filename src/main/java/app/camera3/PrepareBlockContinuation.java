/*
 * Suspension frame for CloudAlbumVerifier.validateAlbum. It holds the verifier while suspended,
 * then stores the result and calls validateAlbum again with label's top bit set.
 */
package app.camera3;

public final class PrepareBlockContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CloudAlbumVerifier L$0;
    public Object result;
    public int label;
    public final CloudAlbumVerifier this$0;

    public PrepareBlockContinuation(CloudAlbumVerifier cloudAlbumVerifier, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = cloudAlbumVerifier;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.validateAlbum(this);
    }
}
