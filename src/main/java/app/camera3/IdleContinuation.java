package app.camera3;

public final class IdleContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final PhoneGalleryManager this$0;

    public IdleContinuation(PhoneGalleryManager p2pGalleryTransferManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = p2pGalleryTransferManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // The call's return value or suspension marker is passed back to the caller.
        return this.this$0.getGalleryState(this);
    }
}
