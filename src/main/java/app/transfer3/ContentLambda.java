/*
 * Keeps the arguments of one LoadingOverlay call so that Compose can repeat the same call on
 * restart. invoke takes the Composer as its first argument, sets the force bit in the captured
 * change flags and calls TransferScreenKtKt.LoadingOverlay with the captured preparing flag,
 * message, modifier and layout.
 */
package app.transfer3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Restartable call of LoadingOverlay; both variants run the same call. */
public final class ContentLambda implements Function2 {
    public final int $id$;
    public final boolean isPreparing;
    public final String statusMessage;
    public final Modifier modifier;
    public final LoadingOverlayLayout photo;
    /**
     * This is the change-flag word captured at construction, and every restart uses it in place of
     * the flags passed to invoke.
     */
    public final int $changed;

    public ContentLambda(boolean isPreparing, String statusMessage, Modifier modifier,
                         LoadingOverlayLayout photo, int changed, int id) {
        this.$id$ = id;
        this.isPreparing = isPreparing;
        this.statusMessage = statusMessage;
        this.modifier = modifier;
        this.photo = photo;
        this.$changed = changed;
    }

    @Override
    public final Object invoke(Object receiver$0, Object p1) {
        // Both branches are identical, so $id$ has no effect on what runs.
        switch ($id$) {
            case 0: {
                Composer $composer = (Composer) receiver$0;
                ((Number) p1).intValue();
                // Setting bit 0 forces the restarted LoadingOverlay to recompose instead of
                // skipping on the captured flags. For example, a captured 4 becomes 5 before
                // updateChangedFlags.
                int changed = RecomposeScopeImplKt.updateChangedFlags($changed | 0x1);
                TransferScreenKtKt.LoadingOverlay(isPreparing, statusMessage, modifier, photo, $composer, changed);
                break;
            }
            default: {
                Composer $composer = (Composer) receiver$0;
                ((Number) p1).intValue();
                int changed = RecomposeScopeImplKt.updateChangedFlags($changed | 0x1);
                TransferScreenKtKt.LoadingOverlay(isPreparing, statusMessage, modifier, photo, $composer, changed);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
