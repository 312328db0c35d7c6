/*
 * Stateless singleton content lambda that draws a fixed bold 18 sp title reading 选择加载模式 (choose
 * load mode) in a fixed color through ComposeCalls.Text__4IGK_g.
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

public final class LoadModeTitleComposable implements Function2 {
    public static final LoadModeTitleComposable INSTANCE = new LoadModeTitleComposable();

    @Override // functions.Function2
    public final Object invoke(Object data, Object data2) {
        Composer composer = (Composer) data;
        int changed = ((Number) data2).intValue();
        // The text is skipped only if the low two bits of changed equal 2 and the composer allows
        // skipping; otherwise it is emitted again.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(292211616, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-3.<anonymous> (TransferDialogs.kt:44)");
            }
            ComposeCalls.Text__4IGK_g("选择加载模式", null, ColorKt.Color(4287317267L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            // Closes the trace section opened above, and only when tracing is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
