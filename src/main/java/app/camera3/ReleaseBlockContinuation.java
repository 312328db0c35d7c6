/*
 * Suspension frame for CloudAlbumVerifier.validateAlbum. It holds the verifier across suspension,
 * then stores the result and re-enters validateAlbum with label marked as a resume.
 */
package app.camera3;

public final class ReleaseBlockContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CloudAlbumVerifier L$0;
    public Object result;
    public int label;
    public final CloudAlbumVerifier this$0;

    public ReleaseBlockContinuation(CloudAlbumVerifier cloudAlbumVerifier, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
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
