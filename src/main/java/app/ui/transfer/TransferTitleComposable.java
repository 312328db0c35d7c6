/*
 * Stateless singleton content lambda that draws a bold 20 sp title reading 选择存储卡 (choose memory
 * card), passing 0L as the color and its own flag values to ComposeCalls.Text__4IGK_g.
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

public final class TransferTitleComposable implements Function2 {
    public static final TransferTitleComposable INSTANCE = new TransferTitleComposable();

    @Override // functions.Function2
    public final Object invoke(Object data, Object data2) {
        Composer composer = (Composer) data;
        int changed = ((Number) data2).intValue();
        // The text is kept from the previous pass only when the low two bits of changed are 2 and
        // the composer is skipping.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1051900081, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-23.<anonymous> (TransferDialogs.kt:702)");
            }

            ComposeCalls.Text__4IGK_g("选择存储卡", null, 0L, TextUnitKt.getSp(20), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199686, 0, 131030);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
