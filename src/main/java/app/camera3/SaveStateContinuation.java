/*
 * Suspension frame for CameraEventUseCase.runTracked. It saves the use case, two locals, a
 * Function1 and a boolean flag, then re-enters runTracked with a resume-flagged label and returns
 * its result.
 */
package app.camera3;

public final class SaveStateContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CameraEventUseCase L$0;
    public Object L$1;
    public Object L$2;
    public kotlin.jvm.functions.Function1 L$3;
    public boolean Z$0;
    public Object result;
    public int label;
    public final CameraEventUseCase this$0;

    public SaveStateContinuation(CameraEventUseCase cameraEventUseCase, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = cameraEventUseCase;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.runTracked(null, null, null, false, null, null, this);
    }
}
