/*
 * Restart lambda for two transfer dialogs with the same signature. Variant 0 replays the exit
 * confirmation dialog and any other value replays the USB recovery failure dialog. Each call gets
 * the stored enabled flag and the two callbacks in the same order.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SwitchableContentAdapter implements Function2 {
    public final int variant;

    public final boolean enabled;
    public final Function0 onFirst;
    public final Function0 onSecond;
    public final int flags;

    public SwitchableContentAdapter(boolean enabled, Function0 onFirst, Function0 onSecond, int flags, int variant) {
        this.variant = variant;
        this.enabled = enabled;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
        this.flags = flags;
    }

@Override
public final Object invoke(Object arg0, Object arg1) {
    switch (this.variant) {
            case 0:
                Composer it = (Composer) arg0;
                // The saved flags get the forced-recomposition bit so the replayed dialog runs its
                // body; the second invoke argument is ignored.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                TransferDialogsKt.ExitConfirmDialog(enabled, onFirst, onSecond, it, updateChangedFlags);
                return Unit.INSTANCE;
            default:
                Composer it2 = (Composer) arg0;
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                TransferDialogsKt.UsbRecoveryFailedDialog(enabled, onFirst, onSecond, it2, updateChangedFlags2);
                return Unit.INSTANCE;
        }
    }
}
