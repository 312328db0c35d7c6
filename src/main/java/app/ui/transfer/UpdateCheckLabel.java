/*
 * Stateless singleton that draws the update-check title text at 18 sp in bold with a fixed color;
 * it captures nothing, so one instance is shared. Its trace key matches the key under which
 * UpdateDialogSingletons wraps it as checkResultLambda.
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

public final class UpdateCheckLabel implements Function2 {
    public static final UpdateCheckLabel instance = new UpdateCheckLabel();

    @Override
    public final Object invoke(Object $composer, Object $changed) {
        Composer $composer2 = (Composer) $composer;
        int intValue = ((java.lang.Number) $changed).intValue();
        // The body is skipped when the flags show no change and no forced recomposition and the
        // composer allows skipping; tracing brackets the text only while a trace is active.
        if ((intValue & 3) != 2 || !$composer2.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-745410010, intValue, -1, "com.example.paimalink.ui.components.ComposableSingletons$UpdateDialogKt.lambda-6.<anonymous> (UpdateDialog.kt:231)");
            }
            ComposeCalls.Text__4IGK_g("检查更新", null, ColorKt.Color(4287317267L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer2, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer2.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
