/*
 * Draws a bold 14 sp info glyph in a fixed literal color as a shared composable lambda. It skips
 * to the group end when the changed mask's low two bits equal 2 and the composer is skipping.
 * Otherwise it emits the text, wrapped in trace events while tracing is on.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LargeImageLabelLambda implements Function2 {
    public static final LargeImageLabelLambda INSTANCE = new LargeImageLabelLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-477076287, intValue, -1, "com.example.paimalink.ui.screen.ComposableSingletons$LargeImageScreenKt.lambda-3.<anonymous> (LargeImageScreen.kt:886)");
            }
            // Only the text, color, size and weight are given. Every other Text argument is passed
            // as null, zero or false, followed by the fixed int masks.
            ComposeCalls.Text__4IGK_g("ⓘ", null, ColorKt.Color(4294936576L), TextUnitKt.getSp(14), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
