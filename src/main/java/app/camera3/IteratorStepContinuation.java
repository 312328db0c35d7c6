package app.camera3;

import java.util.Iterator;

/**
 * Frame for processEvents; an Iterator is kept across suspension alongside the use case and
 * one more local.
 */
public final class IteratorStepContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CameraEventUseCase L$0;
    public Iterator L$1;
    public Object L$2;
    public Object result;
    public int label;
    public final CameraEventUseCase this$0;

    public IteratorStepContinuation(CameraEventUseCase cameraEventUseCase, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = cameraEventUseCase;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.processEvents(this);
    }
}
