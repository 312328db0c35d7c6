/*
 * Captures the seven arguments for FtpStatusDialog and replays them whenever the composer calls
 * this restart lambda.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class OptionItemComposable implements Function2 {
    public final boolean selected;
    public final String title;
    public final int iconRes;
    public final String subtitle;
    public final String tag;
    public final Function0 onClick;
    public final Function0 onLongClick;
    /**
     * Stored untouched; the forced bit is added only at call time.
     */
    public final int changedFlags;

    public OptionItemComposable(boolean selected, String title, int iconRes, String subtitle, String tag, Function0 onClick, Function0 onLongClick, int changedFlags) {
        this.selected = selected;
        this.title = title;
        this.iconRes = iconRes;
        this.subtitle = subtitle;
        this.tag = tag;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The arguments go through in the order they were stored; the forced low bit makes the
        // dialog recompose instead of skipping.
        TransferDialogsKt.FtpStatusDialog(this.selected, this.title, this.iconRes, this.subtitle, this.tag, this.onClick, this.onLongClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
