/*
 * Draws the confirm-clear-cache dialog title as bold 18sp text in a fixed colour through one
 * shared instance. It skips the group when the flags show no change and the composer is skipping,
 * and it wraps the draw in trace events only while tracing is active.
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

public final class TransferDialogTitle implements Function2 {
    public static final TransferDialogTitle INSTANCE = new TransferDialogTitle();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Number) obj2).intValue();
        // With i = 2 and a skipping composer the group is skipped; any other low-bit value, or a
        // composer that is not skipping, draws the text.
        if ((i & 3) != 2 || !composer.getSkipping()) {
            // The start and end trace calls share the same isTraceInProgress guard, so they stay
            // paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1144942847, i, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-12.<anonymous> (TransferDialogs.kt:269)");
            }
            // The literal flag values are passed as they are and describe which optional text
            // parameters were supplied.
            ComposeCalls.Text__4IGK_g("确认清除缓存", null, ColorKt.Color(4287317267L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
