/*
 * Draws a fixed bold title string as a shared composable lambda, held by
 * ComposableSingletons.lambda6. The other text arguments are null or zero. It skips to the group
 * end when the changed mask's low two bits equal 2 and the composer is skipping, and it wraps the
 * text in trace events while tracing is on.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.text.font.FontWeight;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class UnbindConfirmTitleLambda implements Function2 {
    public static final UnbindConfirmTitleLambda INSTANCE = new UnbindConfirmTitleLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // For example, mask 2 gives 2 and may skip, while mask 1 gives 1 and draws.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(226431905, intValue, -1, "com.example.paimalink.ui.screen.ComposableSingletons$SettingsScreenKt.lambda-6.<anonymous> (SettingsScreen.kt:353)");
            }
            ComposeCalls.Text__4IGK_g("确认解绑手机？", null, 0L, 0L, null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 196614, 0, 131038);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
