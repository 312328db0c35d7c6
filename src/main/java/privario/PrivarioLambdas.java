package privario;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class PrivarioLambdas {
    /**
     * Each key must be unique and stable so the runtime matches the same group on every
     * recomposition.
     */
    public static final ComposableLambda retakeButtonContent = ComposableLambdaKt.composableLambdaInstance(-754118963, false, RetakeButtonContent.INSTANCE);
    public static final ComposableLambda resultButtonLabel = ComposableLambdaKt.composableLambdaInstance(35835844, false, ResultButtonLabel.INSTANCE);
}
