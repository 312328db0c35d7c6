/*
 * Restart lambda shared by two composables that take the same pair of callbacks. Variant 0 replays
 * the exit confirmation dialog, and any other variant replays the template picker top bar. In both
 * calls the callbacks keep their order, first then second.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import privario.TemplatePickerScreenKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DualSlotAdapter implements Function2 {
    public final int variant;

    public final Function0 first;
    public final Function0 second;
    public final int flags;

    public DualSlotAdapter(int flags, int variant, Function0 first, Function0 second) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.flags = flags;
    }

@Override
public final Object invoke(Object arg0, Object arg1) {
    switch (this.variant) {
            case 0:
                Composer it = (Composer) arg0;
                // The stored flags get the forced-recomposition bit so the replayed composable
                // does not skip its body.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                PrivaRioComponentsKt.ExitConfirmationDialog(first, second, it, updateChangedFlags);
                return Unit.INSTANCE;
            default:
                Composer it2 = (Composer) arg0;
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                TemplatePickerScreenKt.PickerTopBar(first, second, it2, updateChangedFlags2);
                return Unit.INSTANCE;
        }
    }
}
