/*
 * Resume frame for collectMtpThumbnails that keeps the import controller, eight MutableState
 * references, five untyped slots, the last input and the label across suspensions, so the function
 * can restore its locals on each resume.
 */
package app.transfer3;

import androidx.compose.runtime.MutableState;

import app.mtp.importer.PhotoImportController;

// Continuation state for TransferScreenKt.collectMtpThumbnails
public final class ScreenStateContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhotoImportController state;
    public MutableState loading;
    public MutableState errorState;
    public MutableState selection;
    public MutableState tabState;
    public MutableState sheetState;
    public MutableState scrollState;
    public MutableState filterState;
    public MutableState sortState;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;
    public Object input;
    public int label;

    @Override
    public final Object invokeSuspend(Object input) {
        this.input = input;
        // Setting the sign bit of label lets collectMtpThumbnails recognize its own frame and
        // continue from the saved label instead of starting a new call.
        this.label |= Integer.MIN_VALUE;
        return TransferScreenKtKt.collectMtpThumbnails(null, null, null, null, null, null, null, null, null, null, null, null, null, this);
    }

    public ScreenStateContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }
}
