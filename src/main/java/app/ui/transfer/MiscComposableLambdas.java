/*
 * Builds one shared composable lambda at class load, wrapping the getSettingsGotIt body from
 * ComposeButtonLabelLambda under key 970637560 with tracking off.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class MiscComposableLambdas {
   public static final ComposableLambda privaRioLambda = ComposableLambdaKt.composableLambdaInstance(970637560, false, ComposeButtonLabelLambda.INSTANCE.getSettingsGotIt());
}
