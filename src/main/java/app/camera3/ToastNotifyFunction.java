/*
 * Suspend lambda bound to a SonyPhotoFetchService that performs one short side effect chosen by
 * the variant field. Variant 1 shows a long toast saying that unstable camera USB communication
 * caused some RAW files to be skipped. Every other variant clears the head of the service's buffer
 * info. invoke creates a fresh instance and runs it immediately, and nothing here suspends.
 */
package app.camera3;

import android.widget.Toast;

public final class ToastNotifyFunction extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int variant;
    public final SonyPhotoFetchService this$0;

    public ToastNotifyFunction(SonyPhotoFetchService sonyPhotoFetchService, kotlin.coroutines.Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.this$0 = sonyPhotoFetchService;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        int i = this.variant;
        SonyPhotoFetchService sonyPhotoFetchService = this.this$0;
        switch (i) {
            case 0:
                return new ToastNotifyFunction(sonyPhotoFetchService, continuation, 0);
            case 1:
                return new ToastNotifyFunction(sonyPhotoFetchService, continuation, 1);
            case 2:
                return new ToastNotifyFunction(sonyPhotoFetchService, continuation, 2);
            default:
                return new ToastNotifyFunction(sonyPhotoFetchService, continuation, 3);
        }
    }

    @Override
    public final Object invoke(Object scope, Object continuationArg) {
        int i = this.variant;
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) scope;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) continuationArg;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // In every branch the body's return value is discarded and Unit is returned, so callers
        // never receive a suspension marker from invoke.
        switch (i) {
            case 0:
                ((ToastNotifyFunction) create(coroutineScope, continuation)).invokeSuspend(unit);
                return unit;
            case 1:
                ((ToastNotifyFunction) create(coroutineScope, continuation)).invokeSuspend(unit);
                return unit;
            case 2:
                ((ToastNotifyFunction) create(coroutineScope, continuation)).invokeSuspend(unit);
                return unit;
            default:
                ((ToastNotifyFunction) create(coroutineScope, continuation)).invokeSuspend(unit);
                return unit;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        int i = this.variant;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        SonyPhotoFetchService sonyPhotoFetchService = this.this$0;
        switch (i) {
            case 0:
                kotlin.ResultKt.throwOnFailure(result);
                // Clears the head entry of the buffer info, reached through the service's static
                // accessor. Variants 2 and 3 repeat this same step.
                SonyPhotoFetchService.getBufferInfo(sonyPhotoFetchService).clearHead();
                return unit;
            case 1:
                kotlin.ResultKt.throwOnFailure(result);
                // The duration argument 1 is Toast.LENGTH_LONG. The toast uses the application
                // context obtained from the service.
                Toast.makeText(sonyPhotoFetchService.getAppContext(), "相机USB通信不稳定，已跳过部分RAW文件", 1).show();
                return unit;
            case 2:
                kotlin.ResultKt.throwOnFailure(result);
                SonyPhotoFetchService.getBufferInfo(sonyPhotoFetchService).clearHead();
                return unit;
            default:
                kotlin.ResultKt.throwOnFailure(result);
                SonyPhotoFetchService.getBufferInfo(sonyPhotoFetchService).clearHead();
                return unit;
        }
    }
}
