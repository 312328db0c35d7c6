/*
 * Coroutine frame that resumes ScopeUpdaterLambda.load with only this frame, after saving the
 * resume result in input and setting bit 31 of label; fetcher and result are not used here.
 */
package app.image;

public final class LoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public o6.e fetcher;
    public Object input;
    public int label;
    public final ScopeUpdaterLambda loader;
    public Object result;

    public LoadContinuation(ScopeUpdaterLambda loader, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.loader = loader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.input = result;
        this.label |= 0x80000000;
        return this.loader.load(this);
    }
}
