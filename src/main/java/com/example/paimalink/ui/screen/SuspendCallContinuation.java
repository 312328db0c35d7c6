/*
 * Continuation for LoadTimestampTracker.runIfLatest. On resume it stores the result, sets the
 * label's sign bit and calls runIfLatest on the owner fixed at construction, with null arguments
 * and itself. The other public fields are mutable and are not set here.
 */
package com.example.paimalink.ui.screen;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendCallContinuation extends ContinuationImpl {
    public LoadTimestampTracker tracker;
    public String key;
    public kotlin.jvm.functions.Function1 request;
    public long timestamp;
    public Object result;
    public int label;
    public final LoadTimestampTracker owner;

    public SuspendCallContinuation(LoadTimestampTracker loadTimestampTracker, ContinuationImpl continuation) {
        super(continuation);
        this.owner = loadTimestampTracker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sign bit marks the call as a resumption of this continuation.
        this.label |= Integer.MIN_VALUE;
        return this.owner.runIfLatest(null, null, null, this);
    }
}
