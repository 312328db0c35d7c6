/*
 * Single-argument suspend lambda bound to a disk cache Editor. create yields a new instance tied
 * to the given continuation and sharing the same editor.
 */
package app.camera3;

public final class ReadSuspendFunction extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function1<Object, Object> {
    public final app.diskcache.Editor this$0;

    public ReadSuspendFunction(app.diskcache.Editor linkPropertiesBuilderScopeImpl, kotlin.coroutines.Continuation continuation) {
        super(1, continuation);
        this.this$0 = linkPropertiesBuilderScopeImpl;
    }

    @Override
    public final kotlin.coroutines.Continuation create(kotlin.coroutines.Continuation continuation) {
        return new ReadSuspendFunction(this.this$0, continuation);
    }

    @Override
    public final Object invoke(Object continuation) {
        ((ReadSuspendFunction) create((kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        throw null;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        throw null;
    }
}
