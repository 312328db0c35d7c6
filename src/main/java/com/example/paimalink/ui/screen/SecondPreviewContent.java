package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The body of PreviewLambdas.secondPreviewLambda. No line reads that lambda and its body was lost,
 * so it only takes part in skipping.
 */
public final class SecondPreviewContent implements Function2<Composer, Integer, Unit> {
    public static final SecondPreviewContent INSTANCE = new SecondPreviewContent();

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
