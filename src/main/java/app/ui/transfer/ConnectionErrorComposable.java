/*
 * Stateless singleton content lambda that draws a fixed bold 18 sp title reading 相机连接异常 (camera
 * connection error) in a fixed color through ComposeCalls.Text__4IGK_g.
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

public final class ConnectionErrorComposable implements Function2 {
    public static final ConnectionErrorComposable INSTANCE = new ConnectionErrorComposable();

    @Override // functions.Function2
    public final Object invoke(Object data, Object data2) {
        Composer composer = (Composer) data;
        int changed = ((Number) data2).intValue();
        // When the low two bits of changed are 2 and the composer is skipping, the earlier output
        // is kept through skipToGroupEnd; any other combination draws the text again.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            // Trace start and end run only while a composition trace is active and are paired
            // around the text call.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1557315242, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-28.<anonymous> (TransferDialogs.kt:835)");
            }
            ComposeCalls.Text__4IGK_g("相机连接异常", null, ColorKt.Color(4292030255L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
