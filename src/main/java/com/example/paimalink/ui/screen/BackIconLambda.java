/*
 * A stateless composable body that draws the auto-mirrored back arrow icon with a fixed content
 * description. The single shared INSTANCE is wrapped by PreviewLambdas.previewLambda under the
 * same key that this body uses in its trace event.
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

public final class BackIconLambda implements Function2 {
    public static final BackIconLambda INSTANCE = new BackIconLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        final int intValue = ((Number) obj2).intValue();
        // The low two bits of the changed flags equal 2 when the caller reports that no inputs
        // changed. Only in that case, and only if the composer allows skipping, is the icon left
        // as it was.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // The trace start and end sit in the same branch, so a trace event that starts here
            // also ends here.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1540089893, intValue, -1, "com.example.paimalink.ui.screen.ComposableSingletons$PhoneGalleryListScreenKt.lambda-1.<anonymous> (PhoneGalleryListScreen.kt:131)");
            }
            ComposeCalls.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "\u8fd4\u56de", null, 0L, composer, 48, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
