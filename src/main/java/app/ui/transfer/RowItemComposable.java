/*
 * Captures the arguments for KeyboardButton, including the row scope it is drawn in, and replays
 * them when the composer calls this restart lambda.
 */
package app.ui.transfer;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RowItemComposable implements Function2 {
    /**
     * The row scope is passed to KeyboardButton as its first argument, taking the place of a
     * receiver.
     */
    public final RowScope rowScope;
    public final String label;
    public final boolean enabled;
    public final float weight;
    /**
     * The three colours are held as packed long values and passed through without being changed.
     */
    public final long startColor;
    public final long endColor;
    public final long iconColor;
    /**
     * The two click callbacks are passed in their stored order, left before right.
     */
    public final Function0 onLeftClick;
    public final Function0 onRightClick;
    public final int changedFlags;
    public final int nextChangedFlags;

    public RowItemComposable(RowScope rowScope, String label, boolean enabled, float weight, long startColor, long endColor, long iconColor, Function0 onLeftClick, Function0 onRightClick, int changedFlags, int nextChangedFlags) {
        this.rowScope = rowScope;
        this.label = label;
        this.enabled = enabled;
        this.weight = weight;
        this.startColor = startColor;
        this.endColor = endColor;
        this.iconColor = iconColor;
        this.onLeftClick = onLeftClick;
        this.onRightClick = onRightClick;
        this.changedFlags = changedFlags;
        this.nextChangedFlags = nextChangedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The first flag word gets the forced bit through updateChangedFlags; nextChangedFlags is
        // passed raw.
        KeyboardComponents.KeyboardButton(this.rowScope, this.label, this.enabled, this.weight, this.startColor, this.endColor, this.iconColor, this.onLeftClick, this.onRightClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.nextChangedFlags);
        return Unit.INSTANCE;
    }
}
