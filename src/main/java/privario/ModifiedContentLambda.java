/*
 * Holds every argument of one AdaptiveTwoPane call so the composition can run that call again when
 * its scope is invalidated. invoke ignores its second argument and builds the flags from the saved
 * changed value instead.
 */
package privario;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.booth.PaneOrientation;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ModifiedContentLambda implements Function2 {
    public final PaneOrientation orientation;
    public final Modifier modifier;
    public final float fraction;
    public final Function3 firstPane;
    public final Function3 secondPane;
    /**
     * The caller's change flags from the first call, reused on each rerun.
     */
    public final int changed;

    public ModifiedContentLambda(PaneOrientation paneOrientation, Modifier modifier, float f, Function3 firstPane, Function3 secondPane, int i) {
        this.orientation = paneOrientation;
        this.modifier = modifier;
        this.fraction = f;
        this.firstPane = firstPane;
        this.secondPane = secondPane;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // OR-ing in 1 sets the force bit so the rerun is not skipped. The final 0 means no
        // parameter takes its default.
        PrivaRioLayoutsKt.AdaptiveTwoPane(this.orientation, this.modifier, this.fraction, this.firstPane, this.secondPane, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), 0);
        return Unit.INSTANCE;
    }
}
