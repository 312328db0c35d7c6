package app.transfer3;

import androidx.compose.runtime.MutableState;

import app.camera.UsbCameraSession;

// Continuation state for TransferScreenKt.addGalleryItem
public final class ScreenSuspendContinuation extends n5.c_2 {
    public MutableState state;
    public UsbCameraSession viewModel;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit tells addGalleryItem to reuse this object and resume at label. Its working
        // values come from the fields above, not from the null arguments.
        this.label |= Integer.MIN_VALUE;
        return TransferScreenKt.addGalleryItem(null, null, null, null, this);
    }

    public ScreenSuspendContinuation(l5.e completion) {
        super(completion);
    }
}
