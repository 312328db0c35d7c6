/*
 * Draws the filled SwapHoriz icon with a fixed content description through one shared stateless
 * instance. It skips when allowed and brackets the drawing with trace events only while tracing is
 * on.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.SwapHorizKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class InvertSelectIconLambda implements Function2 {

    public static final InvertSelectIconLambda INSTANCE = new InvertSelectIconLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer $composer = (Composer) obj;
        // The mask is read twice: once here and once for the trace start. For a mask of 2 the body
        // is skipped if the composer is skipping; for 0, since 0 & 3 = 0, it always draws.
        if ((((Number) obj2).intValue() & 3) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(455927748, ((Number) obj2).intValue(), -1, "com.example.paimalink.ui.screen.ComposableSingletons$MTPImportScreenKt.lambda-3.<anonymous> (MTPImportScreen.kt:181)");
            }
            ComposeCalls.Icon_ww6aTOc(SwapHorizKt.getSwapHoriz(Icons.Filled.INSTANCE), "反选", null, 0, $composer, 48, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
