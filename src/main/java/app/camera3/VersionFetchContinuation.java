/*
 * Suspension frame for BindingManager.recoverPendingClaim. It keeps the manager, two strings and a
 * long across suspension, then re-enters with 0L and a label whose top bit marks a resume.
 */
package app.camera3;

public final class VersionFetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public BindingManager L$0;
    public String L$1;
    public String L$2;
    public long J$0;
    public Object result;
    public int label;
    public final BindingManager this$0;

    public VersionFetchContinuation(BindingManager bindingManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = bindingManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.recoverPendingClaim(0L, this);
    }
}
