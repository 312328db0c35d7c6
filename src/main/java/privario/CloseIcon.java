/*
 * Draws the filled close icon with a fixed content description, as the stateless singleton body
 * that TemplatePickerLambdas wraps as closeIcon.
 */
package privario;

import app.ui.ComposeCalls;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.CloseKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* compiled from: TemplatePickerScreen.kt */
public final class CloseIcon implements Function2 {
    public static final CloseIcon INSTANCE = new CloseIcon();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Recomposition is skipped only when the flag bits report nothing forced or changed and
        // the composer is in skipping mode.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1811716548, intValue, -1, "com.example.paimalink.ui.screen.privario.ComposableSingletons$TemplatePickerScreenKt.lambda-1.<anonymous> (TemplatePickerScreen.kt:84)");
            }
            // Unlike BackArrowIcon, no explicit color is given here: the modifier is null and the
            // tint argument is 0L.
            ComposeCalls.Icon_ww6aTOc(CloseKt.getClose(Icons.Filled.INSTANCE), "退出", null, 0L, composer, 48, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
