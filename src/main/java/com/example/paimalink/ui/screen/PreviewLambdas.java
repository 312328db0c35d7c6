/*
 * Holds two shared, untracked composable lambdas that are created once, when the class
 * initializes. The first one wraps BackIconLambda under the same key that BackIconLambda uses in
 * its trace event.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class PreviewLambdas {
    public static final ComposableLambda previewLambda = ComposableLambdaKt.composableLambdaInstance(1540089893, false, BackIconLambda.INSTANCE);
    public static final ComposableLambda secondPreviewLambda = ComposableLambdaKt.composableLambdaInstance(1659730286, false, SecondPreviewContent.INSTANCE);
}
