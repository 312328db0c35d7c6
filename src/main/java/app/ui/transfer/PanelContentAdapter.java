/*
 * Restart lambda for a settings choice row. It keeps the row's visibility flag, title, modifier,
 * subtitle and click callback with the caller's flags, and replays the row when Compose reruns the
 * scope.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PanelContentAdapter implements Function2 {
    public final boolean visible;
    public final String title;
    public final Modifier modifier;
    public final String subtitle;
    public final Function0 onClick;
    public final int flags;
    public final int extraFlags;

    public PanelContentAdapter(boolean visible, String title, Modifier modifier, String subtitle, Function0 onClick, int flags, int extraFlags) {
        this.visible = visible;
        this.title = title;
        this.modifier = modifier;
        this.subtitle = subtitle;
        this.onClick = onClick;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        Composer it = (Composer) arg0;
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
        // flags gets the forced-recomposition bit through updateChangedFlags, while extraFlags is
        // passed on exactly as the caller gave it, without that conversion.
        SettingsPanelHostKt.SettingsChoice(visible, title, modifier, subtitle, onClick, it, updateChangedFlags, extraFlags);
        return Unit.INSTANCE;
    }
}
