/*
 * Draws a bold title text asking the user to confirm exit, using a single instance created in the
 * static initializer. It is invoked as a composable body with a composer and changed flags, and
 * both paths return Unit.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.text.font.FontWeight;

public final class ExitConfirmTitleText implements kotlin.jvm.functions.Function2 {
    public static final ExitConfirmTitleText instance;

    static {
        ExitConfirmTitleText exitConfirmTitleText = new ExitConfirmTitleText();
        instance = exitConfirmTitleText;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Object rememberComposableLambda;
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Low two bits equal to 2 plus a skipping composer keep the previous text; any other
        // changed value, such as 0, runs the Text call.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            rememberComposableLambda = kotlin.Unit.INSTANCE;
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-795158280, intValue, -1, "com.example.paimalink.ui.components.ComposableSingletons$PrivaRioComponentsKt.lambda-3.<anonymous> (PrivaRioComponents.kt:107)");
            }
            // Unlike the other title texts, this call passes 0 in the color and size slots instead
            // of explicit values.
            ComposeCalls.Text__4IGK_g("确认退出？", null, 0, 0, null, FontWeight.Companion.getBold(), null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 196614, 0, 131038);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            rememberComposableLambda = kotlin.Unit.INSTANCE;
        }
        return rememberComposableLambda;
    }
}
