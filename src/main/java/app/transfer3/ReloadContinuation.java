/*
 * Resume frame for collectScanResults: it stores the incoming result, marks the label as resuming
 * and enters the function again.
 */
package app.transfer3;

// Continuation state for TransferScreenKt.collectScanResults, which never returns normally
public final class ReloadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        TransferScreenKtKt.collectScanResults(null, null, null, null, null, null, null, null, null, null, null, null, null, this);
        // The re-entered call's return value is dropped and the suspension marker is returned
        // every time, so this frame never passes a value up to its completion.
        return kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    public ReloadContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }
}
