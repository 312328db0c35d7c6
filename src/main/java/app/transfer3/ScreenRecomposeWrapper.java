/*
 * Recompose hook for TransferScreen: it captures that composable's arguments and its changed-flag
 * word, and on invoke calls TransferScreen again with the same arguments, the given Composer and
 * the refreshed flags.
 */
package app.transfer3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.camera.UsbCameraSession;
import transfer.TransferViewModel;

public final class ScreenRecomposeWrapper implements kotlin.jvm.functions.Function2 {
    public final TransferViewModel host;

    public final String title;

    /**
     * Holds a UsbCameraSession, forwarded in third position.
     */
    public final UsbCameraSession config;

    public final boolean enabled;

    public final kotlin.jvm.functions.Function0 onClick;

    public final boolean flagged;

    public final kotlin.jvm.functions.Function1 onLongClick;

    public final kotlin.jvm.functions.Function0 onRetry;

    public final Modifier modifier;

    /**
     * The changed-flag word from the original call, read only in invoke.
     */
    public final int changedFlags;

    public ScreenRecomposeWrapper(TransferViewModel host,
                                  String title,
                                  UsbCameraSession config,
                                  boolean enabled,
                                  kotlin.jvm.functions.Function0 onClick,
                                  boolean flagged,
                                  kotlin.jvm.functions.Function1 onLongClick,
                                  kotlin.jvm.functions.Function0 onRetry,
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
        // The int argument is ignored; ORing 1 into the captured word sets the low bit so Compose
        // runs this call rather than skipping it.
        final int updatedChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        // Argument order must match the TransferScreen parameters, with the Composer and flags
        // last.
        TransferScreenKtKt.TransferScreen(this.host, this.title, this.config, this.enabled, this.onClick, this.flagged, this.onLongClick, this.onRetry, this.modifier, (Composer)p0, updatedChangedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
