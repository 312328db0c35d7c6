/*
 * Restart lambda for the load-mode dialog. It captures the enabled state, title, icon resource,
 * four click callbacks and a change callback together with the caller's change flags. On invoke it
 * replays the dialog with the Composer that Compose supplies.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class FormDialogAdapter implements Function2 {
    public final boolean enabled;
    public final String title;
    public final int iconRes;
    public final Function0 onFirst;
    public final Function0 onSecond;
    public final Function0 onThird;
    public final Function0 onFourth;
    public final Function1 onChange;
    public final int flags;

    public FormDialogAdapter(boolean enabled, String title, int iconRes, Function0 onFirst, Function0 onSecond, Function0 onThird, Function0 onFourth, Function1 onChange, int flags) {
        this.enabled = enabled;
        this.title = title;
        this.iconRes = iconRes;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
        this.onThird = onThird;
        this.onFourth = onFourth;
        this.onChange = onChange;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        Composer it = (Composer) arg0;
        // Only the low bit is added to the saved flags, forcing the dialog to run rather than
        // skip. The second invoke argument goes unused, and the argument order must match the
        // dialog's parameter order exactly, since several arguments share a type.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
        TransferDialogsKt.LoadModeDialog(enabled, title, iconRes, onFirst, onSecond, onThird, onFourth, onChange, it, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
