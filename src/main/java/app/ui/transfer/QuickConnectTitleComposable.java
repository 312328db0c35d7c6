/*
 * Stateless singleton content lambda that draws a fixed bold 18 sp title reading 快速连接 (quick
 * connect) in the same color as the load-mode title, through ComposeCalls.Text__4IGK_g.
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

public final class QuickConnectTitleComposable implements Function2 {
    public static final QuickConnectTitleComposable INSTANCE = new QuickConnectTitleComposable();

    @Override // functions.Function2
    public final Object invoke(Object data, Object data2) {
        Composer composer = (Composer) data;
        int changed = ((Number) data2).intValue();
        // Skips redrawing only when the low two bits of changed equal 2 and the composer is
        // skipping; every other case emits the text again.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-123581483, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$QuickConnectDialogKt.lambda-3.<anonymous> (QuickConnectDialog.kt:35)");
            }
            ComposeCalls.Text__4IGK_g("快速连接", null, ColorKt.Color(4287317267L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            // Ends the trace section only when one was started, keeping the two calls paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
