/*
 * Continuation for PhoneGalleryListScreenKt.checkLoginState. On resume it saves the result, sets
 * the label's sign bit and re-enters checkLoginState with null arguments and itself. callback is
 * not set here.
 */
package com.example.paimalink.ui.screen;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;

public final class SuspendCallContinuation2 extends ContinuationImpl {
    public Function0 callback;
    public Object result;
    public int label;

    public SuspendCallContinuation2(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sign bit marks the call as a resumption of this continuation.
        this.label |= Integer.MIN_VALUE;
        return PhoneGalleryListScreenKt.checkLoginState(null, null, this);
    }
}
