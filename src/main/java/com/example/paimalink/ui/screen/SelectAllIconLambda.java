/*
 * Draws the filled SelectAll icon with a fixed content description through a single stateless
 * instance. Each call either skips to the end of its group or emits the icon inside optional trace
 * events.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.SelectAllKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SelectAllIconLambda implements Function2 {

    /**
     * One shared instance serves every call because the class captures no values.
     */
    public static final SelectAllIconLambda INSTANCE = new SelectAllIconLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer $composer = (Composer) obj;
        // Skipping needs both a low-two-bit value of 2 and getSkipping() returning true. For
        // example, 6 & 3 = 2 may skip, while any other masked value always draws the icon.
        if ((((Number) obj2).intValue() & 3) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(997434395, ((Number) obj2).intValue(), -1, "com.example.paimalink.ui.screen.ComposableSingletons$MTPImportScreenKt.lambda-2.<anonymous> (MTPImportScreen.kt:170)");
            }
            ComposeCalls.Icon_ww6aTOc(SelectAllKt.getSelectAll(Icons.Filled.INSTANCE), "全选", null, 0, $composer, 48, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
