/*
 * Suspension frame for PhoneGalleryManager.loadGallery. It holds only the manager across
 * suspension, then stores the result and calls loadGallery again with label marked as a resume.
 */
package app.camera3;

public final class FinishTransferContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneGalleryManager L$0;
    public Object result;
    public int label;
    public final PhoneGalleryManager this$0;

    public FinishTransferContinuation(PhoneGalleryManager p2pGalleryTransferManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = p2pGalleryTransferManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.loadGallery(this);
    }
}
