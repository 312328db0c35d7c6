/*
 * Registers three shared composable lambdas for the template picker once, at class load.
 */
package privario;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/* compiled from: TemplatePickerScreen.kt */
public abstract class TemplatePickerLambdas {
    /**
     * This key and the one on the next line match the trace keys used inside CloseIcon and
     * RefreshIcon.
     */
    public static final ComposableLambda closeIcon = ComposableLambdaKt.composableLambdaInstance(1811716548, false, CloseIcon.INSTANCE);
    public static final ComposableLambda refreshIcon = ComposableLambdaKt.composableLambdaInstance(1875764859, false, RefreshIcon.INSTANCE);
    public static final ComposableLambda overlay = ComposableLambdaKt.composableLambdaInstance(-2107665118, false, ShootingOverlayLambdas.templatePickerOverlay);
}
