/*
 * Suspension frame for PhoneGalleryManager.refreshGallery. It holds the manager and one other
 * local while suspended. On resume it records the result, sets label's top bit and re-enters
 * refreshGallery.
 */
package app.camera3;

public final class SendChunkContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneGalleryManager L$0;
    public Object L$1;
    public Object result;
    public int label;
    public final PhoneGalleryManager this$0;

    public SendChunkContinuation(PhoneGalleryManager p2pGalleryTransferManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = p2pGalleryTransferManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.refreshGallery(this);
    }
}
