package app.transfer3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.camera.UsbCameraSession;
import transfer.TransferViewModel;

/**
 * Restart lambda: when its recompose scope is invalidated, Compose calls this to rerun
 * TransferScreen with the arguments captured at the last composition.
 */
public final class ScreenRecomposeWrapper implements v5.e {
    public final TransferViewModel host;

    public final String title;

    public final UsbCameraSession config;

    public final boolean enabled;

    public final v5.c_2 onClick;

    public final boolean flagged;

    public final v5.c_2 onLongClick;

    public final v5.a_2 onRetry;

    public final Modifier modifier;

    public final int changedFlags;

    public ScreenRecomposeWrapper(TransferViewModel host,
                                  String title,
                                  UsbCameraSession config,
                                  boolean enabled,
                                  v5.c_2 onClick,
                                  boolean flagged,
                                  v5.c_2 onLongClick,
                                  v5.a_2 onRetry,
                                  Modifier modifier,
                                  int changedFlags) {
        this.host = host;
        this.title = title;
        this.config = config;
        this.enabled = enabled;
        this.onClick = onClick;
        this.flagged = flagged;
        this.onLongClick = onLongClick;
        this.onRetry = onRetry;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object p0, Object p1) {
        ((Number)p1).intValue();
        // Bit 1 marks the call as forced so the restarted TransferScreen does not skip its body.
        final int updatedChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        TransferScreenKt.TransferScreen(this.host, this.title, this.config, this.enabled, this.onClick, this.flagged, this.onLongClick, this.onRetry, this.modifier, (Composer)p0, updatedChangedFlags);
        return h5.p.a;
    }
}
