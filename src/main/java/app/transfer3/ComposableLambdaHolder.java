/*
 * Holds four composable lambda singletons, each created once at class load by pairing a fixed key
 * with its body. getLambda returns the down-arrow one.
 */
package app.transfer3;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableLambdaHolder {
    public static final ComposableLambda rowLambda = ComposableLambdaKt.composableLambdaInstance(-1155109583, false, ComposableSingletons.LAMBDA_4);
    public static final ComposableLambda cardLambda = ComposableLambdaKt.composableLambdaInstance(1768322477, false, ComposableSingletons.LAMBDA_5);
    public static final ComposableLambda chipLambda = ComposableLambdaKt.composableLambdaInstance(1425438668, false, ComposableSingletons.LAMBDA_6);
    /**
     * This key matches the one ArrowDownTextLambda passes to its trace call, so both refer to the
     * same group.
     */
    public static final ComposableLambda arrowLambda = ComposableLambdaKt.composableLambdaInstance(-705516045, false, ArrowDownTextLambda.INSTANCE);

    public static ComposableLambda getLambda() {
        return arrowLambda;
    }
}
