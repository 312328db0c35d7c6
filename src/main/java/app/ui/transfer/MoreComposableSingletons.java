package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * These wrappers are created once when the class loads. The key of lambda3 equals the trace key
 * inside ConnectingCameraTitleText.
 */
public abstract class MoreComposableSingletons {
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(1026659161, false, ComposableLambdaBody.mtpLoadingLambda);
    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(-897408518, false, ComposeButtonLabelLambda.MTP_LOADING_CANCEL);
    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(1703234261, false, ConnectingCameraTitleText.instance);
}
