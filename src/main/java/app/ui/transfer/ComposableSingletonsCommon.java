/*
 * Creates four ComposableLambda singletons once, when the class is first loaded, wrapping the
 * confirm-exit and cancel button labels, the exit title text and the exit body lambda under fixed
 * keys so each is reused instead of rebuilt.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletonsCommon {
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(-1266443983, false, ComposeButtonLabelLambda.INSTANCE.getPrivaRioConfirmExit());
    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(1240653491, false, ComposeButtonLabelLambda.INSTANCE.getPrivaRioCancel());
    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(-795158280, false, ExitConfirmTitleText.instance);
    public static final ComposableLambda lambda4 = ComposableLambdaKt.composableLambdaInstance(-1689093191, false, ComposableLambdaBody.privaRioExitLambda);
}
