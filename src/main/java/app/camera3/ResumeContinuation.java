package app.camera3;

public final class ResumeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final BindingManager this$0;

    public ResumeContinuation(BindingManager bindingManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = bindingManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // The call's return value, including the suspended marker, is passed back to the caller.
        return this.this$0.refreshPhoneToken(this);
    }
}
