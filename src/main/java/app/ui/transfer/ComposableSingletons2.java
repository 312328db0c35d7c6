/*
 * Holds five composable lambda wrappers that are created once when the class loads and then shared
 * by every caller. Each wraps a fixed body under its own key with tracking off, so the wrapper
 * object itself stays the same across compositions.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletons2 {
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(124263583, false, ComposeButtonLabelLambda.INSTANCE.getMtpImportStop());
    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(554852741, false, ComposeButtonLabelLambda.INSTANCE.getMtpImportStopImport());
    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(981407239, false, ComposeButtonLabelLambda.INSTANCE.getMtpImportContinueImport());
    public static final ComposableLambda lambda4 = ComposableLambdaKt.composableLambdaInstance(-597269044, false, ComposableLambdaBody.mtpStopImportLambda);
    /**
     * The fifth body forwards the row scope and composer to OkButtonContent but passes 0 in place
     * of the incoming changed value, then returns Unit.
     */
    public static final ComposableLambda lambda5 = ComposableLambdaKt.composableLambdaInstance(-878185454, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { OkButtonContent.INSTANCE.invoke(scope, composer, 0); return kotlin.Unit.INSTANCE; });
}
