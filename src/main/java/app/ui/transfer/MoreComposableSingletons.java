package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * These wrappers are created once when the class loads. The key of title equals the trace key
 * inside ConnectingCameraTitleText.
 */
public abstract class MoreComposableSingletons {
    public static final ComposableLambda confirmButton = ComposableLambdaKt.composableLambdaInstance(1026659161, false, ComposableLambdaBody.mtpLoadingLambda);
    public static final ComposableLambda buttonContent = ComposableLambdaKt.composableLambdaInstance(-897408518, false, ComposeButtonLabelLambda.INSTANCE.getMtpLoadingCancel());
    public static final ComposableLambda title = ComposableLambdaKt.composableLambdaInstance(1703234261, false, ConnectingCameraTitleText.instance);
}
