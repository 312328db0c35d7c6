/*
 * Continuation for PhoneGalleryListScreenKt.syncGallery. On resume it saves the result, sets the
 * label's sign bit and re-enters syncGallery with five null arguments and itself. context and
 * callback are not set here.
 */
package com.example.paimalink.ui.screen;

import android.content.Context;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;

public final class SuspendContextContinuation extends ContinuationImpl {
    public Context context;
    public Function0 callback;
    public Object result;
    public int label;

    public SuspendContextContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sign bit marks the call as a resumption of this continuation.
        this.label |= Integer.MIN_VALUE;
        return PhoneGalleryListScreenKt.syncGallery(null, null, null, null, null, this);
    }
}
