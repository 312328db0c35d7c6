/*
 * Keeps every argument of one MainScreen call, including its flag words, so that Compose can run
 * the same call again when the scope restarts. invoke takes the Composer from its first argument,
 * adjusts both change-flag words and passes the captured values and default mask to
 * MainScreenKt.MainScreen in the same order the constructor received them.
 */
package app.transfer3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Restartable call of MainScreen with its captured arguments. */
public final class DialogContentLambda implements Function2 {
    /**
     * This is the second change-flag word, which covers the parameters that do not fit in
     * $changed.
     */
    public final int $$changedFlags;
    /**
     * This bit mask is passed to MainScreen unchanged on each restart; MainScreen receives it
     * after the two flag words.
     */
    public final int $$default;
    /**
     * This is the first change-flag word, and only this word gets the force bit on restart.
     */
    public final int $changed;
    public final kotlin.jvm.functions.Function0 footer;
    public final boolean isActionEnabled;
    public final kotlin.jvm.functions.Function0 leading;
    public final Modifier modifier;
    public final kotlin.jvm.functions.Function0 overlay;
    public final kotlin.jvm.functions.Function0 primaryAction;
    public final kotlin.jvm.functions.Function0 secondaryAction;
    public final boolean showPrimaryAction;
    public final String statusMessage;
    public final kotlin.jvm.functions.Function0 trailing;
    public final kotlin.jvm.functions.Function0 tertiaryAction;
    public final String title;

    public DialogContentLambda(String title, boolean isActionEnabled, String statusMessage,
                        kotlin.jvm.functions.Function0 primaryAction, kotlin.jvm.functions.Function0 secondaryAction,
                        kotlin.jvm.functions.Function0 tertiaryAction, Modifier modifier,
                        kotlin.jvm.functions.Function0 leading, kotlin.jvm.functions.Function0 trailing, kotlin.jvm.functions.Function0 footer, kotlin.jvm.functions.Function0 overlay,
                        boolean showPrimaryAction, int $changed, int $$changedFlags, int $$default) {
        this.title = title;
        this.isActionEnabled = isActionEnabled;
        this.statusMessage = statusMessage;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
        this.tertiaryAction = tertiaryAction;
        this.modifier = modifier;
        this.leading = leading;
        this.trailing = trailing;
        this.footer = footer;
        this.overlay = overlay;
        this.showPrimaryAction = showPrimaryAction;
        this.$changed = $changed;
        this.$$changedFlags = $$changedFlags;
        this.$$default = $$default;
    }

    @Override
    public final Object invoke(Object receiver$0, Object p1) {
        Composer composer = (Composer) receiver$0;
        ((Number) p1).intValue();
        // ORing 0x1 into the first word forces recomposition of the restarted call. For example, 0
        // becomes 1.
        int changed = RecomposeScopeImplKt.updateChangedFlags(this.$changed | 0x1);
        // The second word goes through updateChangedFlags without the force bit, so only the first
        // word marks the restart as forced.
        int changedFlags3 = RecomposeScopeImplKt.updateChangedFlags(this.$$changedFlags);
        // The argument order must stay the same as the constructor's, or captured values reach the
        // wrong MainScreen parameters.
        MainScreenKt.MainScreen(
            this.title, this.isActionEnabled, this.statusMessage,
            this.primaryAction, this.secondaryAction, this.tertiaryAction,
            this.modifier, this.leading, this.trailing, this.footer, this.overlay, this.showPrimaryAction,
            composer, changed, changedFlags3, this.$$default
        );
        return Unit.INSTANCE;
    }
}
