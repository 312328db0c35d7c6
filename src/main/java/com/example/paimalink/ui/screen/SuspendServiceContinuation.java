/*
 * Continuation for PtpUtils.INSTANCE.withProgress. On resume it saves the result, sets the label's
 * sign bit and re-enters withProgress with two null arguments and itself. owner is a public field
 * that is not set here.
 */
package com.example.paimalink.ui.screen;

import app.transfer3.MergeProgressCallback;
import app.transfer3.PtpUtils;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendServiceContinuation extends ContinuationImpl {
    public MergeProgressCallback owner;
    public Object result;
    public int label;

    public SuspendServiceContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sign bit marks the call as a resumption of this continuation.
        this.label |= Integer.MIN_VALUE;
        return PtpUtils.INSTANCE.withProgress(null, null, this);
    }
}
