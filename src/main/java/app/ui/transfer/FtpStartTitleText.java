/*
 * Draws the bold 18 sp title for starting the FTP service when invoked with a composer and changed
 * flags. One shared instance is created in the static initializer and reused.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

public final class FtpStartTitleText implements kotlin.jvm.functions.Function2 {
    public static final FtpStartTitleText instance;

    static {
        // The static initializer runs once per class load, so every caller that reads instance
        // gets the same object.
        FtpStartTitleText ftpStartTitleText = new FtpStartTitleText();
        instance = ftpStartTitleText;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Object rememberComposableLambda;
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Unchanged input with a skipping composer keeps the existing text. Both paths return
        // kotlin.Unit.INSTANCE.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            rememberComposableLambda = kotlin.Unit.INSTANCE;
        } else {
            // Trace start and end are guarded by the same check, so a trace opened here is closed
            // after Text.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-973193715, intValue, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-15.<anonymous> (TransferDialogs.kt:348)");
            }
            // The call has the same shape as the camera-connecting title and differs only in the
            // string. The trailing integers are the composer and default flags for Text.
            ComposeCalls.Text__4IGK_g("启动FTP服务", null, ColorKt.Color(4287317267L), TextUnitKt.getSp(18), null, FontWeight.Companion.getBold(), null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            rememberComposableLambda = kotlin.Unit.INSTANCE;
        }
        return rememberComposableLambda;
    }
}
