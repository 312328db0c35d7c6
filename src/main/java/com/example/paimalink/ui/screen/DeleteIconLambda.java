/*
 * Renders the delete-forever icon, tinted with the theme's error colour, as a shared stateless
 * composable slot reached through INSTANCE. It passes no content description, so the icon gives
 * screen readers no label of its own.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DeleteForeverKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Singleton lambda holder for the delete icon
 */
public final class DeleteIconLambda implements Function2 {
    public static final DeleteIconLambda INSTANCE = new DeleteIconLambda();

    @Override
    public final Object invoke(Object p0, Object /* Int */ p1) {
        Composer composer = (Composer) p0;
        int $changed = ((Number) p1).intValue();
        // When the change bits report no change and the composer permits skipping, skipToGroupEnd
        // reuses the earlier output instead of drawing the icon again.
        if ((($changed & 3) != 2) || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2036335490, $changed, -1, "com.example.paimalink.ui.screen.ComposableSingletons$SettingsScreenKt.lambda-5.<anonymous> (SettingsScreen.kt:346)");
            }
            // The error colour is looked up from the active colour scheme on each run rather than
            // cached, so a theme change that recomposes this group retints the icon.
            ComposeCalls.Icon_ww6aTOc(DeleteForeverKt.getDeleteForever(Icons.INSTANCE.getDefault()), null, null, ComposeCalls.getError_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), composer, 48, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
