package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Update dialog bodies, each created once and shared. newVersionLambda and checkResultLambda use
 * the same keys as the trace events of their bodies.
 */
public abstract class UpdateDialogSingletons {
    public static final ComposableLambda checkUpdateLambda = ComposableLambdaKt.composableLambdaInstance(860134299, false, InstallButtonLabel.instance);
    public static final ComposableLambda installLambda = ComposableLambdaKt.composableLambdaInstance(107022898, false, UpdateNowLabel.instance);
    public static final ComposableLambda closeLambda = ComposableLambdaKt.composableLambdaInstance(-173871767, false, ComposeButtonLabelLambda.UPDATE_REMIND_LATER);
    public static final ComposableLambda newVersionLambda = ComposableLambdaKt.composableLambdaInstance(248112511, false, UpdateDialogNewVersionLabel.instance);
    public static final ComposableLambda importModeLambda = ComposableLambdaKt.composableLambdaInstance(-884705758, false, ComposableLambdaBody.updateDialogLambda);
    public static final ComposableLambda checkResultLambda = ComposableLambdaKt.composableLambdaInstance(-745410010, false, UpdateCheckLabel.instance);
    public static final ComposableLambda confirmLambda = ComposableLambdaKt.composableLambdaInstance(-710586073, false, UpdateDialogConfirmLabel.instance);
}
