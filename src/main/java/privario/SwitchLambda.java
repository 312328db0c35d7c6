/*
 * Stores one restart call for either RetakeButtons or CountdownOverlay, with the count, target and
 * caller flags it needs. invoke reruns the call chosen by kind, with the force bit added to the
 * flags.
 */
package privario;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.ui.transfer.PrivaRioComponentsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

/**
 * kind 0 and 1 replay RetakeButtons and any other value replays CountdownOverlay; target is a Function1
 * or a Modifier to match.
 */
public final class SwitchLambda implements Function2 {
    public final int kind;
    public final int count;
    public final Object target;
    public final int changed;

    /**
     * The parameter order differs from the field order: the first is count, the second the flags,
     * the third kind and the fourth target. For example, new SwitchLambda(3, 0, 2, modifier)
     * reruns CountdownOverlay with count 3.
     */
    public SwitchLambda(int i, int i2, int i3, Object obj) {
        this.kind = i3;
        this.count = i;
        this.target = obj;
        this.changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                ResultScreenKt.RetakeButtons(this.count, (Function1) this.target, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                ResultScreenKt.RetakeButtons(this.count, (Function1) this.target, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            // Here target must be a Modifier; any other object makes the cast throw
            // ClassCastException.
            default:
                // The trailing 0 means no CountdownOverlay parameter takes its default.
                PrivaRioComponentsKt.CountdownOverlay(this.count, (Modifier) this.target, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), 0);
                return Unit.INSTANCE;
        }
    }
}
