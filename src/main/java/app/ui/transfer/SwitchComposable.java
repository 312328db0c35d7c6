/*
 * Function2 that calls PanelSwitch again with the captured checked state, enabled flag and
 * onChange callback, passing changed | 1 through updateChangedFlags and flags unchanged; the int
 * argument it receives is only cast to Integer.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

public final class SwitchComposable implements Function2 {
    public final boolean checked;
    public final boolean enabled;
    public final int changed;
    public final int flags;
    public final Function1 onChange;

    public SwitchComposable(boolean checked, boolean enabled, Function1 onChange, int changed, int flags) {
        this.checked = checked;
        this.enabled = enabled;
        this.onChange = onChange;
        this.changed = changed;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object data, Object data2) {
        Composer composer = (Composer) data;
        ((Integer) data2).getClass();
        // ORing in 1 sets the lowest bit of the changed mask before updateChangedFlags processes
        // it.
        CloudUploadSettingsPanelKt.PanelSwitch(this.checked, this.enabled, this.onChange, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.flags);
        return Unit.INSTANCE;
    }
}
