/*
 * Holds one shared composable lambda around the empty-state content, created once at class load
 * with tracking turned off.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class EmptyStateSingletons {
    public static final ComposableLambda emptyStateLambda = ComposableLambdaKt.composableLambdaInstance(1661533592, false, EmptyStateContent.instance);
}
