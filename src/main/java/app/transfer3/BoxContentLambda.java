/*
 * Keeps the arguments of one PcOfflineHintHost call so that Compose can run the same call again
 * when its scope restarts. invoke takes the Composer as its first argument, sets the force bit in
 * the captured change flags and calls TransferScreenKtKt.PcOfflineHintHost with the captured
 * overlay scope, connection monitor and status flag.
 */
package app.transfer3;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera3.PcConnectionMonitor;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Restartable call of pcOfflineHintHost; both variants run the same call. */
public final class BoxContentLambda implements Function2 {
    public final int $id$;
    public final BoxScope overlayScope;
    public final PcConnectionMonitor pcState;
    public final boolean showStatus;
    /**
     * This is the change-flag word captured at construction, and every restart uses it in place of
     * the flags passed to invoke.
     */
    public final int $changed;

    public BoxContentLambda(BoxScope overlayScope, PcConnectionMonitor pcState, boolean showStatus,
                            int changed, int id) {
        this.$id$ = id;
        this.overlayScope = overlayScope;
        this.pcState = pcState;
        this.showStatus = showStatus;
        this.$changed = changed;
    }

    @Override
    public final Object invoke(Object receiver$0, Object p1) {
        int changed;
        // Both branches make the same call, so the value of $id$ does not change the behaviour.
        switch ($id$) {
            case 0: {
                Composer $composer = (Composer) receiver$0;
                ((Number) p1).intValue();
                // ORing 0x1 sets the lowest bit, which Compose reads as a forced recomposition, so
                // the restarted call does not skip itself. For example, a captured 6 becomes 7
                // before updateChangedFlags adjusts it for the restart.
                changed = RecomposeScopeImplKt.updateChangedFlags($changed | 0x1);
                TransferScreenKtKt.PcOfflineHintHost(overlayScope, pcState, showStatus, $composer, changed);
                break;
            }
            default: {
                Composer $composer = (Composer) receiver$0;
                ((Number) p1).intValue();
                changed = RecomposeScopeImplKt.updateChangedFlags($changed | 0x1);
                TransferScreenKtKt.PcOfflineHintHost(overlayScope, pcState, showStatus, $composer, changed);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
