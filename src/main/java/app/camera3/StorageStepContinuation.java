/*
 * Suspension frame for CameraEventUseCase.downloadPhoto. It keeps one local and a String across
 * suspension, then re-enters downloadPhoto with a null argument and a flagged label.
 */
package app.camera3;

public final class StorageStepContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public String L$1;
    public Object result;
    public int label;
    public final CameraEventUseCase this$0;

    public StorageStepContinuation(CameraEventUseCase cameraEventUseCase, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = cameraEventUseCase;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.downloadPhoto(null, this);
    }
}
