/*
 * Suspension frame for UpdateManager.startDownload. It keeps the manager while suspended, then
 * records the result and calls startDownload with null arguments and a flagged label.
 */
package app.camera3;

public final class ResetContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public UpdateManager L$0;
    public Object result;
    public int label;
    public final UpdateManager this$0;

    public ResetContinuation(UpdateManager updateManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = updateManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.startDownload(null, null, this);
    }
}
