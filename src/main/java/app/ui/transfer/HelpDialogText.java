/*
 * Composable lambda body for the help dialog that draws the captured text at 16 sp in medium
 * weight, with default color and layout. Compose calls invoke with the Composer and the change
 * flags as a boxed integer.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class HelpDialogText implements Function2 {
    public final String text;

    public HelpDialogText(String text) {
        this.text = text;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        Composer $composer2 = (Composer) arg0;
        int intValue = ((java.lang.Number) arg1).intValue();
        // The body is skipped only when the flags say nothing changed, no recomposition is forced
        // and the composer permits skipping; otherwise it runs between optional trace markers.
        if ((intValue & 3) != 2 || !$composer2.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(401446801, intValue, -1, "com.example.paimalink.ui.components.HelpDialog.<anonymous> (SettingsPanelHost.kt:383)");
            }
            ComposeCalls.Text__4IGK_g(text, null, 0L, TextUnitKt.getSp(16), null, FontWeight.Companion.getMedium(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer2, 199680, 0, 131030);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer2.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
