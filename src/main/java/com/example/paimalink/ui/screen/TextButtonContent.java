/*
 * Composable lambda for the startup-cleanup prompt's dismiss button. It remembers an
 * ActionCallback for the given state and draws a TextButton enabled only when disabled is false,
 * with the shared dismissButtonLambda as its content. When nothing changed and the composer is
 * skipping, it jumps to the group end.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class TextButtonContent implements Function2 {
    public final boolean disabled;
    public final MutableState state;

    public TextButtonContent(MutableState mutableState, boolean z) {
        this.state = mutableState;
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
                ComposerKt.traceEventStart(-132750401, intValue, -1, "com.example.paimalink.ui.screen.StartupCleanupPrompt.<anonymous> (SettingsScreen.kt:512)");
            }
            composer.startReplaceGroup(-1119589108);
            MutableState mutableState = this.state;
            // The handler is rebuilt when composer.changed reports a different state or the slot
            // is still empty. After a new state holder is passed, the click acts on that holder
            // rather than the old one.
            boolean changed = composer.changed(mutableState);
            Object rememberedValue = composer.rememberedValue();
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new ActionCallback(mutableState, 3);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 nodeFactory = (Function0) rememberedValue;
            composer.endReplaceGroup();
            // The content is a static singleton, so no label lambda is created on each
            // composition.
            ButtonKt.TextButton(nodeFactory, null, !this.disabled, null, null, null, null, null, null, (kotlin.jvm.functions.Function3) ComposableSingletons.dismissButtonLambda, composer, 805306368, 506);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
