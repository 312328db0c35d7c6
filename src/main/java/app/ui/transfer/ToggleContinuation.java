/*
 * Holds the suspended state of GalleryPickerDialogKt.loadGalleries, keeping a MutableState and the
 * step label; invokeSuspend saves the resumed value in result and calls loadGalleries again with
 * null arguments and this object.
 */
package app.ui.transfer;

import androidx.compose.runtime.MutableState;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ToggleContinuation extends ContinuationImpl {
    public int label;
    public MutableState state;
    public Object result;

    public ToggleContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return GalleryPickerDialogKt.loadGalleries(null, null, this);
    }
}
