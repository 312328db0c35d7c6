package app.transfer3;

// Continuation state for TransferScreenKt.collectScanResults, which never returns normally
public final class ReloadContinuation extends n5.c_2 {
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit makes collectScanResults resume at label instead of starting over.
        this.label |= Integer.MIN_VALUE;
        TransferScreenKt.collectScanResults(null, null, null, null, null, null, null, null, null, null, null, null, null, this);
        // collectScanResults never returns normally, so its result is dropped and suspension is
        // always reported.
        return m5.a_2.COROUTINE_SUSPENDED;
    }

    public ReloadContinuation(l5.e completion) {
        super(completion);
    }
}
