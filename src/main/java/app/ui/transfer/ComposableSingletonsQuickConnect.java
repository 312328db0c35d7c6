/*
 * Creates two ComposableLambda singletons at class load, wrapping the minus and plus button label
 * lambdas of ComposeButtonLabelLambda under fixed keys so each is built only once.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletonsQuickConnect {
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(-247327520, false, ComposeButtonLabelLambda.INSTANCE.getPrintPanelMinus());
    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(-1237518583, false, ComposeButtonLabelLambda.INSTANCE.getPrintPanelPlus());
}
