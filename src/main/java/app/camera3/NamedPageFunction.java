/*
 * Suspend lambda bound to a StorageLoadingUseCase and a page name; it loads that page's cached
 * photo. The variant field selects one of three branches, but each branch does the same work: it
 * calls loadCachedPhoto with the stored name and returns that result without suspending.
 */
package app.camera3;

public final class NamedPageFunction extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Branch selector. create keeps 0 and 1 as given and maps any other value to 2.
     */
    public final int variant;
    public final StorageLoadingUseCase this$0;
    public final String $pageName;

    public NamedPageFunction(StorageLoadingUseCase storageLoadingUseCase, String pageName, kotlin.coroutines.Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.this$0 = storageLoadingUseCase;
        this.$pageName = pageName;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        int i = this.variant;
        StorageLoadingUseCase storageLoadingUseCase = this.this$0;
        String pageName = this.$pageName;
        switch (i) {
            case 0:
                return new NamedPageFunction(storageLoadingUseCase, pageName, continuation, 0);
            case 1:
                return new NamedPageFunction(storageLoadingUseCase, pageName, continuation, 1);
            default:
                return new NamedPageFunction(storageLoadingUseCase, pageName, continuation, 2);
        }
    }

    @Override
    public final Object invoke(Object scope, Object continuationArg) {
        int i = this.variant;
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) scope;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) continuationArg;
        switch (i) {
            case 0:
                // Runs the new instance straight away with Unit as its starting result, so the
                // caller receives loadCachedPhoto's return value directly.
                return ((NamedPageFunction) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            case 1:
                return ((NamedPageFunction) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((NamedPageFunction) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        int i = this.variant;
        String pageName = this.$pageName;
        StorageLoadingUseCase storageLoadingUseCase = this.this$0;
        switch (i) {
            case 0:
                // If the incoming result carries a failure, it is rethrown here before any loading
                // happens.
                kotlin.ResultKt.throwOnFailure(result);
                return storageLoadingUseCase.loadCachedPhoto(pageName);
            case 1:
                kotlin.ResultKt.throwOnFailure(result);
                return storageLoadingUseCase.loadCachedPhoto(pageName);
            default:
                kotlin.ResultKt.throwOnFailure(result);
                return storageLoadingUseCase.loadCachedPhoto(pageName);
        }
    }
}
