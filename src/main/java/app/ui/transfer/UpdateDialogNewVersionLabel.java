/*
 * Stateless singleton that draws the update dialog's new-version title text at 18 sp in bold with
 * a fixed color; it captures nothing, so one instance is shared. UpdateDialogSingletons wraps it
 * as newVersionLambda under the same key used in its trace call.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class UpdateDialogNewVersionLabel implements Function2 {
    public static final UpdateDialogNewVersionLabel instance = new UpdateDialogNewVersionLabel();

    @Override
    public final Object invoke(Object $composer, Object $changed) {
        Composer $composer2 = (Composer) $composer;
        int intValue = ((java.lang.Number) $changed).intValue();
        // Skipping requires flags that mark nothing changed and a composer that permits skipping;
        // in any other case the text is emitted again.
        if ((intValue & 3) != 2 || !$composer2.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(248112511, intValue, -1, "com.example.paimalink.ui.components.ComposableSingletons$UpdateDialogKt.lambda-4.<anonymous> (UpdateDialog.kt:40)");
            }
            ComposeCalls.Text__4IGK_g("发现新版本", null, ColorKt.Color(4287317267L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer2, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer2.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
