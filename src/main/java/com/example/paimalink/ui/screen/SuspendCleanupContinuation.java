/*
 * Continuation for TransferViewModel.runExclusive. On resume it saves the result, sets the label's
 * sign bit and calls runExclusive on the stored view model with false, null and itself. owner and
 * dialog are public fields that are not set here.
 */
package com.example.paimalink.ui.screen;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendCleanupContinuation extends ContinuationImpl {
    public Object owner;
    public Object result;
    public final TransferViewModel viewModel;
    public kotlinx.coroutines.sync.Mutex dialog;
    public int label;

    public SuspendCleanupContinuation(TransferViewModel transferViewModel, ContinuationImpl continuation) {
        super(continuation);
        this.viewModel = transferViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sign bit marks the call as a resumption of this continuation.
        this.label |= Integer.MIN_VALUE;
        return this.viewModel.runExclusive(false, null, this);
    }
}
