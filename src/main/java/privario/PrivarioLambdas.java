/*
 * Holds two shared composable lambda singletons, created once when the class loads and each
 * registered under a fixed key.
 */
package privario;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class PrivarioLambdas {
    public static final ComposableLambda retakeButtonContent = ComposableLambdaKt.composableLambdaInstance(-754118963, false, RetakeButtonContentKt.getRetakeButtonContent());
    /**
     * The row scope and incoming flags are ignored, and ResultButtonLabel is always called with
     * flags 0.
     */
    public static final ComposableLambda resultButtonLabel = ComposableLambdaKt.composableLambdaInstance(35835844, false,
        (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (row, composer, changed) -> { ResultButtonLabelKt.ResultButtonLabel(composer, 0); return kotlin.Unit.INSTANCE; });
}
