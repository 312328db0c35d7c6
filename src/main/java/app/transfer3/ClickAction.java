package app.transfer3;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import app.model.gallery.CameraMonitor;
import app.mtp.importer.ImportState;

/**
 * Click handler with three behaviors selected by kind. Every kind calls callback.cancelImport() and updates
 * state.
 */
public final class ClickAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final CameraMonitor callback;
    public final MutableState state;

    public ClickAction(CameraMonitor callback, MutableState state, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final kotlin.Unit invoke() {
        switch (kind) {
            // Kind 0 calls cancelImport() before touching state, while kinds 1 and 2 clear their flag first.
            // If cancelImport() throws, kind 0 leaves state unchanged but the others have already cleared it.
            case 0:
                this.callback.cancelImport();
                MutableState state = this.state;
                ImportState current = (ImportState) ((State) state).getValue();
                state.setValue(current.copy(false, false, current.getDeviceName(), current.getTotalPhotos(), current.getImportedCount(),
                        current.getSkippedCount(), current.getFailedCount(), current.getCurrentFilename(), current.getProgress(), current.getShowCancelDialog()));
                break;
            case 1:
                TransferScreenKtKt.setEnabled(this.state, false);
                this.callback.cancelImport();
                break;
            default:
                TransferScreenKtKt.setVisible(this.state, false);
                this.callback.cancelImport();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
