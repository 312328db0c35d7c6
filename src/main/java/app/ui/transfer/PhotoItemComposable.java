/*
 * Captures the twelve arguments for NetworkDetailDialog together with two changed-flag words, and
 * replays the call when the composer invokes it. Both flag words pass through updateChangedFlags,
 * but only the first gets the forced bit.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PhotoItemComposable implements Function2 {
    public final boolean checked;
    public final String title;
    public final String summary;
    public final String icon;
    /**
     * A boxed Long, so it can be null; it is passed on as it is.
     */
    public final Long count;
    public final boolean visible;
    public final String label;
    public final String hint;
    public final String prefix;
    public final String suffix;
    public final String error;
    /**
     * The only callback; every other argument is a flag or a text value.
     */
    public final Function0 onClick;
    public final int changedFlags;
    public final int changedFlags2;

    public PhotoItemComposable(boolean checked, String title, String summary, String icon, Long count, boolean visible, String label, String hint, String prefix, String suffix, String error, Function0 onClick, int changedFlags, int changedFlags2) {
        this.checked = checked;
        this.title = title;
        this.summary = summary;
        this.icon = icon;
        this.count = count;
        this.visible = visible;
        this.label = label;
        this.hint = hint;
        this.prefix = prefix;
        this.suffix = suffix;
        this.error = error;
        this.onClick = onClick;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The second flag word is normalised without ORing in 1, because the forced bit belongs
        // only in the first word.
        TransferDialogsKt.NetworkDetailDialog(this.checked, this.title, this.summary, this.icon, this.count, this.visible, this.label, this.hint, this.prefix, this.suffix, this.error, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), RecomposeScopeImplKt.updateChangedFlags(this.changedFlags2));
        return Unit.INSTANCE;
    }
}
