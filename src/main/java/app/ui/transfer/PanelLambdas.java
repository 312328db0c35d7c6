/*
 * Three shared composable lambdas for the gallery panel, each built once at class load with
 * tracking off: two wrap shared lambda bodies and one wraps the gallery picker cancel label.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class PanelLambdas {
    public static final ComposableLambda noticeLambda = ComposableLambdaKt.composableLambdaInstance(-1435894606, false, ComposableLambdaBody.defaultGalleryLambda1);
    public static final ComposableLambda titleLambda = ComposableLambdaKt.composableLambdaInstance(-1531951277, false, ComposeButtonLabelLambda.INSTANCE.getGalleryPickerCancel());
    public static final ComposableLambda bodyLambda = ComposableLambdaKt.composableLambdaInstance(-224345042, false, ComposableLambdaBody.defaultGalleryLambda3);
}
