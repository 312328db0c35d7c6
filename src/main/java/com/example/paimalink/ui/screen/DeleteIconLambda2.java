/*
 * Draws the filled delete-forever icon with no content description, tinted with the theme's error
 * color, as a shared composable lambda. It skips to the group end when nothing changed and the
 * composer is skipping. Otherwise it emits the icon, wrapped in trace events while tracing is on.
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

public final class DeleteIconLambda2 implements Function2 {
    public static final DeleteIconLambda2 INSTANCE = new DeleteIconLambda2();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1315767936, intValue, -1, "com.example.paimalink.ui.screen.ComposableSingletons$SettingsScreenKt.lambda-9.<anonymous> (SettingsScreen.kt:469)");
            }
            // The color scheme is read through MaterialTheme with the current composer, so the
            // tint follows whichever theme is in effect at this point.
            ComposeCalls.Icon_ww6aTOc(DeleteForeverKt.getDeleteForever(Icons.INSTANCE.getDefault()), null, null, ComposeCalls.getError_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), composer, 48, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
