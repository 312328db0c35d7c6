/*
 * Holds the resume label and a saved collector reference across suspensions of
 * CameraEventCollector.handleEvent2.
 */
package app.transfer3;

// Continuation state for CameraEventCollector.handleEvent2
public final class SaveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CameraEventCollector state;
    public Object result;
    public int label;
    public final CameraEventCollector owner;

    public SaveContinuation(CameraEventCollector owner, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit on label marks this call as a resumption, so handleEvent2 continues from
        // the saved state instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return owner.handleEvent2(null, this);
    }
}
