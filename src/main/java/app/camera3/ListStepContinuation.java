/*
 * Suspension frame for CameraEventUseCase.readRating. It holds two untyped locals while suspended,
 * then re-enters readRating with 0L and a resume-flagged label.
 */
package app.camera3;

public final class ListStepContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object result;
    public int label;
    public final CameraEventUseCase this$0;

    public ListStepContinuation(CameraEventUseCase cameraEventUseCase, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = cameraEventUseCase;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.readRating(0L, this);
    }
}
