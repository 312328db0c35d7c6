/*
 * Draws the filled refresh icon with a fixed content description, as the stateless singleton body
 * that TemplatePickerLambdas wraps as refreshIcon.
 */
package privario;

import app.ui.ComposeCalls;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.RefreshKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* compiled from: TemplatePickerScreen.kt */
public final class RefreshIcon implements Function2 {
    public static final RefreshIcon INSTANCE = new RefreshIcon();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Uses the same skip rule as the other icon bodies: low two bits equal to 2 plus a
        // skipping composer means the earlier output stands.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                // This key equals the one TemplatePickerLambdas registers for refreshIcon, so
                // traces from this body match that registration.
                ComposerKt.traceEventStart(1875764859, intValue, -1, "com.example.paimalink.ui.screen.privario.ComposableSingletons$TemplatePickerScreenKt.lambda-2.<anonymous> (TemplatePickerScreen.kt:94)");
            }
            // As in CloseIcon, no explicit tint is given: the modifier is null and the color
            // argument is 0L.
            ComposeCalls.Icon_ww6aTOc(RefreshKt.getRefresh(Icons.Filled.INSTANCE), "刷新模板", null, 0L, composer, 48, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
