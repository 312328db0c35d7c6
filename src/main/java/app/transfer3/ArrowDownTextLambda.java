/*
 * Stateless composable body that draws one bold down-arrow glyph at 20 sp in a fixed color. Its
 * shared INSTANCE is wrapped by ComposableLambdaHolder.arrowLambda under the same key it passes to
 * the trace call.
 */
package app.transfer3;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

public final class ArrowDownTextLambda implements kotlin.jvm.functions.Function2 {
    public static final ArrowDownTextLambda INSTANCE = new ArrowDownTextLambda();

    @Override
    public final Object invoke(Object composerObj, Object changed) {
        Composer composer = (Composer) composerObj;
        int changedBits = ((Number) changed).intValue();
        // When the low two bits of changed equal 2 and the composer reports skipping, the whole
        // group is skipped and the text emitted on the last pass stays as it was.
        if ((changedBits & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-705516045, changedBits, -1, "com.example.paimalink.ComposableSingletons$TransferActivityKt.lambda-4.<anonymous> (TransferActivity.kt:2680)");
            }
            long sp = TextUnitKt.getSp(20);
            FontWeight bold = FontWeight.Companion.getBold();
            ComposeCalls.Text__4IGK_g("↓", null, ColorKt.Color(4294936576L), sp, null, bold, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
