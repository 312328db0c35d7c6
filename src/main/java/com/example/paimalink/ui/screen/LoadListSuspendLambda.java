/*
 * Suspend lambda that asks PhotoUploadManager.countUploadedPerPhoto to count uploads per photo for
 * a list and returns that call's result. Mode 0 first increments
 * LargeImagePerfStats.uploadRecordsParsedCount, and any other mode only counts. invoke builds a
 * fresh copy through create and runs it, so each run gets its own continuation.
 */
package com.example.paimalink.ui.screen;

import app.camera3.PhotoUploadManager;
import java.util.List;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LoadListSuspendLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * 0 selects the counted path. create keeps 0 and maps any other value to 1, so a copy made
     * from mode 5 runs as mode 1.
     */
    public final int mode;
    public final List source;
    public final PhotoUploadManager items;

    public LoadListSuspendLambda(PhotoUploadManager photoUploadManager, List list, Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.items = photoUploadManager;
        this.source = list;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.mode) {
            case 0: {
                List list = this.source;
                return new LoadListSuspendLambda(this.items, list, continuation, 0);
            }
            default: {
                List list = this.source;
                return new LoadListSuspendLambda(this.items, list, continuation, 1);
            }
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int mode = this.mode;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (mode) {
            case 0:
                return ((LoadListSuspendLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((LoadListSuspendLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int mode = this.mode;
        List list = this.source;
        PhotoUploadManager photoUploadManager = this.items;
        switch (mode) {
            case 0: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // A failure result is rethrown before any work is done, so the counter is not
                // bumped for a failed resume.
                ResultKt.throwOnFailure(obj);
                LargeImagePerfStats.uploadRecordsParsedCount.incrementAndGet();
                // No suspension point is reached, so the count result is returned directly as the
                // coroutine's value.
                return photoUploadManager.countUploadedPerPhoto(list);
            }
            default: {
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                return photoUploadManager.countUploadedPerPhoto(list);
            }
        }
    }
}
