/*
 * Suspend lambda taking a CoroutineScope whose body depends on kind: kind 0 calls
 * TemplateCatalogController.ensureRefreshing and finishes with Unit, while kind 1 returns whatever
 * the controller's config store function yields. Neither body suspends, so invokeSuspend completes
 * in one step.
 */
package app.ui.transfer;

import app.camera3.TemplateCatalogController;
import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class ResetContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final TemplateCatalogController service;

    public ResetContinuation(TemplateCatalogController templateCatalogController, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;

        this.service = templateCatalogController;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        Continuation resetContinuation;
        switch (this.kind) {
            case 0:
                resetContinuation = new ResetContinuation(this.service, continuation, 0);
                return resetContinuation;
            default:
                resetContinuation = new ResetContinuation(this.service, continuation, 1);
                return resetContinuation;
        }
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        switch (this.kind) {
            case 0:
                ResetContinuation resetContinuation = (ResetContinuation) create((CoroutineScope) p0, (Continuation) p1);
                Unit unit = Unit.INSTANCE;
                resetContinuation.invokeSuspend(unit);
                return unit;
            default:
                return ((ResetContinuation) create((CoroutineScope) p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // A coroutine resumed with a failure rethrows it here, before the controller is
                // touched.
                ResultKt.throwOnFailure(obj);
                this.service.ensureRefreshing();
                return Unit.INSTANCE;
            default:
                CoroutineSingletons suspendedMarker = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                // getConfigStore returns a function object, and invoking it produces the value
                // this coroutine completes with.
                return this.service.getConfigStore().invoke();
        }
    }
}
