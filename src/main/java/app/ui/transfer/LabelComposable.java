/*
 * Captures the arguments for InfoRow and replays them each time the composer calls this restart
 * lambda.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LabelComposable implements Function2 {
    public final String text;
    public final String description;
    public final long duration;
    public final int changedFlags;
    public final int changedFlags2;

    /**
     * The two flag words are stored separately, because InfoRow takes them as two separate
     * arguments.
     */
    public LabelComposable(String text, String description, long duration, int changedFlags, int changedFlags2) {
        this.text = text;
        this.description = description;
        this.duration = duration;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // Only the first flag word gets the forced bit and updateChangedFlags; the second is
        // passed through untouched.
        TransferDialogsKt.InfoRow(this.text, this.description, this.duration, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.changedFlags2);
        return Unit.INSTANCE;
    }
}
