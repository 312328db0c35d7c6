/*
 * Creates two shared composable lambdas once at class load, each under its own fixed key and
 * untracked. dialogLambda adapts Coil's loading-state slot by forwarding the scope and state to
 * LoadingIndicatorContent, passing changed flags of 0 instead of the incoming value.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableLambdas {
    public static final ComposableLambda contentLambda = ComposableLambdaKt.composableLambdaInstance(-1238872492, false, SessionRetryAction.CONTENT);
    public static final ComposableLambda dialogLambda = ComposableLambdaKt.composableLambdaInstance(-430403352, false, (kotlin.jvm.functions.Function4<coil.compose.SubcomposeAsyncImageScope, coil.compose.AsyncImagePainter.State.Loading, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, state, composer, changed) -> { LoadingIndicatorContent.INSTANCE.invoke(scope, state, composer, 0); return kotlin.Unit.INSTANCE; });
}
