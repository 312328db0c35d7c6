/*
 * Draws the import dialog's title as bold 18sp text in a fixed colour through one shared instance.
 * When nothing has changed and the composer is skipping, it skips the group and draws nothing.
 * Trace events wrap the draw only while tracing is active.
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

public final class ImportModeDialogTitle implements Function2 {
    public static final ImportModeDialogTitle INSTANCE = new ImportModeDialogTitle();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Number) obj2).intValue();
        // Draws unless the two low bits equal 2 and the composer is skipping; for example, i = 2
        // while skipping jumps to the group end, and i = 0 always draws.
        if ((i & 3) != 2 || !composer.getSkipping()) {
            // traceEventStart and traceEventEnd must be paired, so both are guarded by the same
            // isTraceInProgress check.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-71761381, i, -1, "com.example.paimalink.ui.components.ComposableSingletons$ImportModeDialogKt.lambda-9.<anonymous> (ImportModeDialog.kt:173)");
            }
            // The literal flag values and the defaults mask are passed as they are; they describe
            // which of the many parameters were supplied.
            ComposeCalls.Text__4IGK_g("从手机导入照片", null, ColorKt.Color(4287317267L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Skipping keeps the output from the last composition as it is.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
