/*
 * Eight object slots, two strings, an int, two longs and the stopRequested flag let
 * handleObjectChanged pick up mid-work after each suspension. On resume, invokeSuspend records the
 * result, sets label's top bit and re-enters the method with null and false arguments, passing
 * back whatever it returns.
 */
package app.camera3;

/**
 * Frame for handleObjectChanged; holds stopRequested, two strings and other locals across
 * suspensions.
 */
public final class ProgressStepContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public Object L$4;
    public Object L$5;
    public Object L$6;
    public Object L$7;
    public String L$8;
    public String L$9;
    public boolean stopRequested;
    public int I$0;
    public long J$0;
    public long J$1;
    public Object result;
    public int label;
    public final CameraEventUseCase this$0;

    public ProgressStepContinuation(CameraEventUseCase cameraEventUseCase, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = cameraEventUseCase;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleObjectChanged(null, null, false, this);
    }
}
