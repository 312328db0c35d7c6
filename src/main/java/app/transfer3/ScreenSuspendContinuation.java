/*
 * Holds a MutableState, a UsbCameraSession and the resume label across suspensions of
 * addGalleryItem.
 */
package app.transfer3;

import androidx.compose.runtime.MutableState;

import app.camera.UsbCameraSession;

// Continuation state for TransferScreenKt.addGalleryItem
public final class ScreenSuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public MutableState state;
    public UsbCameraSession viewModel;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit on label marks a resumption, so addGalleryItem continues from the saved
        // label with the fields stored here.
        this.label |= Integer.MIN_VALUE;
        return TransferScreenKtKt.addGalleryItem(null, null, null, null, this);
    }

    public ScreenSuspendContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }
}
