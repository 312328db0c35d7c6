/*
 * Holds three shared composable lambdas for search, empty-state and list-item content, created
 * once when the class initializes. Each one has its own key and is created untracked.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ScreenLambdas {
    public static final ComposableLambda searchLambda = ComposableLambdaKt.composableLambdaInstance(1988113037, false, SearchContent.INSTANCE);
    public static final ComposableLambda emptyStateLambda = ComposableLambdaKt.composableLambdaInstance(1713931955, false, EmptyStateContent.INSTANCE);
    public static final ComposableLambda listItemLambda = ComposableLambdaKt.composableLambdaInstance(21137628, false, ListItemContent.INSTANCE);
}
