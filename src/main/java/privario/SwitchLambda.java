package privario;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.ui.transfer.PrivaRioComponentsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import v5.c_2;

/**
 * kind 0 and 1 replay RetakeButtons and any other value replays CountdownOverlay; target is a c_2
 * or a Modifier to match.
 */
public final class SwitchLambda implements Function2 {
    public final int kind;
    public final int count;
    public final Object target;
    public final int changed;

    /**
     * Parameter order differs from field order: count, changed flags, kind, then target.
     */
    public SwitchLambda(int i, int i2, int i3, Object obj) {
        this.kind = i3;
        this.count = i;
        this.target = obj;
        this.changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Cases 0 and 1 make the same call, so either value restarts RetakeButtons.
        switch (this.kind) {
            case 0:
                ResultScreenKt.RetakeButtons(this.count, (c_2) this.target, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                ResultScreenKt.RetakeButtons(this.count, (c_2) this.target, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                // CountdownOverlay takes count after the composer, unlike RetakeButtons.
                PrivaRioComponentsKt.CountdownOverlay((Modifier) this.target, (Composer) obj, this.count, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
