/*
 * Eleven static composable lambdas, each created once when the class loads by wrapping a shared
 * stateless body with a fixed key. Passing false as the second argument creates them with tracking
 * turned off. Callers read these fields instead of allocating a new lambda on each composition.
 * The bodies come from ScopeUpdaterLambda and ComposableSingletons fields or from other classes'
 * INSTANCE singletons.
 */
package app.transfer3;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableLambdas {
    public static final ComposableLambda emptyStateLambda = ComposableLambdaKt.composableLambdaInstance(-1438725448, false, ScopeUpdaterLambda.EMPTY_STATE);
    public static final ComposableLambda loadingLambda = ComposableLambdaKt.composableLambdaInstance(-1056051978, false, ScopeUpdaterLambda.LOADING);
    public static final ComposableLambda errorLambda = ComposableLambdaKt.composableLambdaInstance(597583377, false, ComposableSingletons.LAMBDA_1);
    public static final ComposableLambda headerLambda = ComposableLambdaKt.composableLambdaInstance(1280275104, false, ComposableSingletons.LAMBDA_2);
    public static final ComposableLambda footerLambda = ComposableLambdaKt.composableLambdaInstance(-1576639327, false, ComposableSingletons.LAMBDA_3);
    /**
     * From here down to bannerLambda, each body is the INSTANCE singleton of a separate class
     * rather than a ComposableSingletons field.
     */
    public static final ComposableLambda itemLambda = ComposableLambdaKt.composableLambdaInstance(212165191, false, Utils.INSTANCE);
    public static final ComposableLambda dialogLambda = ComposableLambdaKt.composableLambdaInstance(1813249471, false, DialogLambdas.INSTANCE);
    public static final ComposableLambda menuLambda = ComposableLambdaKt.composableLambdaInstance(-421152476, false, EisAction.INSTANCE);
    public static final ComposableLambda toolbarLambda = ComposableLambdaKt.composableLambdaInstance(727041307, false, PermissionManager.INSTANCE);
    public static final ComposableLambda bannerLambda = ComposableLambdaKt.composableLambdaInstance(988728978, false, ActiveCamerasDialog.INSTANCE);
    public static final ComposableLambda emptyLambda = ComposableLambdaKt.composableLambdaInstance(2075159644, false, ComposableSingletons.LAMBDA_0);
}
