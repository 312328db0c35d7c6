/*
 * Seven shared composable lambdas for the update dialog, each created once at class load with
 * tracking off so recompositions reuse the same instances. Five call label singletons, one wraps a
 * shared lambda body and one wraps the remind-later label.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class UpdateDialogSingletons {
    /**
     * This lambda and the next forward the row scope. Like confirmLambda below, they ignore the
     * incoming change flags and pass 0, so the label gets no change information from its caller.
     */
    public static final ComposableLambda checkUpdateLambda = ComposableLambdaKt.composableLambdaInstance(860134299, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { InstallButtonLabel.INSTANCE.invoke(scope, composer, 0); return kotlin.Unit.INSTANCE; });
    public static final ComposableLambda installLambda = ComposableLambdaKt.composableLambdaInstance(107022898, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { UpdateNowLabel.INSTANCE.invoke(scope, composer, 0); return kotlin.Unit.INSTANCE; });
    public static final ComposableLambda closeLambda = ComposableLambdaKt.composableLambdaInstance(-173871767, false, ComposeButtonLabelLambda.INSTANCE.getUpdateRemindLater());
    public static final ComposableLambda newVersionLambda = ComposableLambdaKt.composableLambdaInstance(248112511, false, UpdateDialogNewVersionLabel.instance);
    public static final ComposableLambda importModeLambda = ComposableLambdaKt.composableLambdaInstance(-884705758, false, ComposableLambdaBody.updateDialogLambda);
    public static final ComposableLambda checkResultLambda = ComposableLambdaKt.composableLambdaInstance(-745410010, false, UpdateCheckLabel.instance);
    public static final ComposableLambda confirmLambda = ComposableLambdaKt.composableLambdaInstance(-710586073, false, (kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (composer, changed) -> { UpdateDialogConfirmLabel.INSTANCE.invoke(composer, 0); return kotlin.Unit.INSTANCE; });
}
