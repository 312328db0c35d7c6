/*
 * Suspension frame for PhoneGalleryManager.verifyBinding. It saves the manager and a String while
 * suspended, and on resume records the result and re-enters with a null argument and a flagged
 * label.
 */
package app.camera3;

public final class HeaderFetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhoneGalleryManager L$0;
    public String L$1;
    public Object result;
    public int label;
    public final PhoneGalleryManager this$0;

    public HeaderFetchContinuation(PhoneGalleryManager p2pGalleryTransferManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = p2pGalleryTransferManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.verifyBinding(null, this);
    }
}
