/*
 * Draws one bold, 18 sp title text with a fixed color when invoked as a composable body that takes
 * a composer and changed flags. A single shared instance is built in the static initializer, and
 * MoreComposableSingletons wraps it under the key that matches its trace key.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

public final class ConnectingCameraTitleText implements kotlin.jvm.functions.Function2 {
    public static final ConnectingCameraTitleText instance;

    static {
        ConnectingCameraTitleText connectingCameraTitleText = new ConnectingCameraTitleText();
        instance = connectingCameraTitleText;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Object rememberComposableLambda;
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Skips drawing when the low two bits of the changed value are 2 and the composer allows
        // skipping. For changed = 2 on a skipping composer the previous text stays; for changed =
        // 3 the test fails and Text is called again.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            rememberComposableLambda = kotlin.Unit.INSTANCE;
        } else {
            // The trace is opened only while tracing is active, and the matching guarded
            // traceEventEnd below closes it after Text.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1703234261, intValue, -1, "com.example.paimalink.ui.components.ComposableSingletons$MTPLoadingDialogKt.lambda-3.<anonymous> (MTPLoadingDialog.kt:26)");
            }
            ComposeCalls.Text__4IGK_g("正在连接相机", null, ColorKt.Color(4287317267L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            rememberComposableLambda = kotlin.Unit.INSTANCE;
        }
        return rememberComposableLambda;
    }
}
