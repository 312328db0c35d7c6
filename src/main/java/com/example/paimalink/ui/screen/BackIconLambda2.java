/*
 * Draws the auto-mirrored back-arrow icon with "返回" as its content description. It is a stateless
 * composable slot, and the single shared INSTANCE serves every call site because it captures
 * nothing.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Singleton lambda holder for the settings back icon
 */
public final class BackIconLambda2 implements Function2 {
    public static final BackIconLambda2 INSTANCE = new BackIconLambda2();

    @Override
    public final Object invoke(Object p0, Object /* Int */ p1) {
        Composer composer = (Composer) p0;
        int $changed = ((Number) p1).intValue();
        // The group skips only when the low two change bits equal 2, meaning the caller reported
        // no change, and the composer also allows skipping. In every other case the icon is
        // emitted again.
        if ((($changed & 3) != 2) || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1161272685, $changed, -1, "com.example.paimalink.ui.screen.ComposableSingletons$SettingsScreenKt.lambda-2.<anonymous> (SettingsScreen.kt:75)");
            }
            ComposeCalls.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "返回", null, 0L, composer, 48, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
