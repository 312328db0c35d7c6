/*
 * Reruns TemplatePickerScreen with the UI state, orientation, two value callbacks, two actions and
 * caller flags stored at construction. When the composition invalidates the scope, invoke repeats
 * that call with the same arguments and the force bit added, ignoring its own flags argument.
 */
package privario;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.booth.PaneOrientation;
import app.booth.TemplateUiState;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ShootingScreenContent implements Function2 {
    public final TemplateUiState uiState;
    public final PaneOrientation orientation;
    public final Function1 valueCallback;
    public final Function1 valueCallback2;
    public final Function0 action;
    public final Function0 action2;
    public final int changed;

    /**
     * The arguments are stored in call order, so the two callbacks and two actions must be given
     * in the order TemplatePickerScreen takes them.
     */
    public ShootingScreenContent(TemplateUiState templateUiState, PaneOrientation paneOrientation, Function1 valueCallback, Function1 valueCallback2, Function0 action, Function0 action2, int i) {
        this.uiState = templateUiState;
        this.orientation = paneOrientation;
        this.valueCallback = valueCallback;
        this.valueCallback2 = valueCallback2;
        this.action = action;
        this.action2 = action2;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // Adding 1 to the changed flags makes this rerun draw instead of skipping.
        TemplatePickerScreenKt.TemplatePickerScreen(this.uiState, this.orientation, this.valueCallback, this.valueCallback2, this.action, this.action2, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        return Unit.INSTANCE;
    }
}
