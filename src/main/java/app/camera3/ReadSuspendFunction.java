package app.camera3;

/**
 * Every path ends in throw null, which raises a NullPointerException; neither invoke nor
 * invokeSuspend returns normally.
 */
public final class ReadSuspendFunction extends n5.SuspendLambda implements v5.Function1 {
    public final app.diskcache.Editor this$0;

    public ReadSuspendFunction(app.diskcache.Editor linkPropertiesBuilderScopeImpl, l5.Continuation continuation) {
        super(1, continuation);
        this.this$0 = linkPropertiesBuilderScopeImpl;
    }

    @Override
    public final l5.Continuation create(l5.Continuation continuation) {
        return new ReadSuspendFunction(this.this$0, continuation);
    }

    @Override
    public final Object invoke(Object continuation) {
        ((ReadSuspendFunction) create((l5.Continuation) continuation)).invokeSuspend(h5.Unit.a);
        throw null;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        m5.CoroutineSingletons suspended = m5.CoroutineSingletons.COROUTINE_SUSPENDED;
        a.a_2.M(result);
        throw null;
    }
}
