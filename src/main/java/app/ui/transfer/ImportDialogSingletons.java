/*
 * Shared composable lambdas for the import dialog, built once at class load.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ImportDialogSingletons {
    public static final ComposableLambda previewLambda = ComposableLambdaKt.composableLambdaInstance(1025151357, false, ComposableLambdaBody.exifInfoLambda);
    /**
     * Masking with 14 keeps bits one to three, the change slot of the first parameter, so only the
     * row scope's flags reach the close-button label.
     */
    public static final ComposableLambda confirmLambda = ComposableLambdaKt.composableLambdaInstance(-220124178, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { ExifCloseButtonLabelKt.ExifCloseButtonLabel(scope, composer, changed & 14); return kotlin.Unit.INSTANCE; });
}
