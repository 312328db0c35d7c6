/*
 * Draws the filled Deselect icon with a fixed content description. One shared instance is used
 * because the lambda captures nothing. Each invocation either skips to the end of its group or
 * emits the icon, with trace events around it only while tracing is on.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DeselectKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DeselectIconLambda implements Function2 {

    public static final DeselectIconLambda INSTANCE = new DeselectIconLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer $composer = (Composer) obj;
        int $changed = ((Number) obj2).intValue();
        // Skips only when the low two bits of the changed mask equal 2 and the composer allows
        // skipping. For example, a mask of 6 gives 6 & 3 = 2 and may skip, while a mask of 1 gives
        // 1 and always draws.
        if (($changed & 3) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(862955235, $changed, -1, "com.example.paimalink.ui.screen.ComposableSingletons$MTPImportScreenKt.lambda-4.<anonymous> (MTPImportScreen.kt:192)");
            }
            ComposeCalls.Icon_ww6aTOc(DeselectKt.getDeselect(Icons.Filled.INSTANCE), "清空", null, 0, $composer, 48, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
