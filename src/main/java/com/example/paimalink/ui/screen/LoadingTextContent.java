package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Composable for the loading text shown while the large image loads on the large image screen. It is registered as lambda1 in
 * LargeImageComposables.
 */
public final class LoadingTextContent implements Function2 {
    public static final LoadingTextContent INSTANCE = new LoadingTextContent();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1629245464, intValue, -1, "com.example.paimalink.ui.screen.LoadingTextContent");
            }
            ComposeCalls.Text__4IGK_g("加载中...", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
