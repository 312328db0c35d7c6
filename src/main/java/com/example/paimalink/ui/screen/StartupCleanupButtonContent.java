/*
 * Composable lambda for the startup-cleanup prompt's confirm button. It remembers a click handler
 * once, then draws a Button colored from the theme's error color, enabled only when disabled is
 * false. The label lambda is built from the same flag. When nothing changed and the composer is
 * skipping, it jumps to the group end.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import app.network.ServiceProvider;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class StartupCleanupButtonContent implements Function2 {
    public final boolean disabled;

    public StartupCleanupButtonContent(boolean z) {
        this.disabled = z;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-2061682627, intValue, -1, "com.example.paimalink.ui.screen.StartupCleanupPrompt.<anonymous> (SettingsScreen.kt:498)");
            }
            // The replace group keeps this remember slot in place. With no key,
            // ServiceProvider(19) is created on the first composition and reused by every later
            // one at this position.
            composer.startReplaceGroup(-1119605093);
            Object rememberedValue = composer.rememberedValue();
            if (rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new ServiceProvider(19);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 nodeFactory = (Function0) rememberedValue;
            composer.endReplaceGroup();
            boolean z = this.disabled;
            // The label is a remembered composable lambda keyed 587900973, and it receives the
            // same disabled flag that controls whether the button is enabled.
            ButtonKt.Button(nodeFactory, null, !z, null, ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ComposeCalls.getError_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), 0L, 0L, 0L, composer, ButtonDefaults.$stable << 12, 14), null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(587900973, true, new StartupCleanupButtonLabel(z), composer, 54), composer, 805306374, 490);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
