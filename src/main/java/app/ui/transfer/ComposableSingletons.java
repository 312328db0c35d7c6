/*
 * Holds six composable lambdas, each built once when the class loads with a fixed key and with
 * tracking turned off. Each one either wraps a shared instance or calls a content function, so
 * callers reuse one object instead of allocating a lambda on every composition.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletons {
    /**
     * Passes 0 as the changed flags instead of forwarding the caller's value, so the callee works
     * out its own skip state.
     */
    public static final ComposableLambda headerLambda = ComposableLambdaKt.composableLambdaInstance(2144605616, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.ColumnScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { BackArrowLabel.INSTANCE.invoke(scope, composer, 0); return kotlin.Unit.INSTANCE; });
    public static final ComposableLambda dialogLambda = ComposableLambdaKt.composableLambdaInstance(1613663833, false, (kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (composer, changed) -> { FtpLabelContentKt.FtpLabelContent(composer, 0); return kotlin.Unit.INSTANCE; });
    /**
     * Wraps an existing instance directly; no inline body is created here.
     */
    public static final ComposableLambda rowLambda = ComposableLambdaKt.composableLambdaInstance(-873029704, false, ImportLabelContent.instance);
    public static final ComposableLambda toolbarLambda = ComposableLambdaKt.composableLambdaInstance(-1398810955, false, SectionLabel.instance);
    /**
     * Like headerLambda, this takes a ColumnScope receiver and passes 0 for the changed flags.
     */
    public static final ComposableLambda menuLambda = ComposableLambdaKt.composableLambdaInstance(-1551449482, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.ColumnScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { TrashIconContentKt.TrashIconContent(scope, composer, 0); return kotlin.Unit.INSTANCE; });
    public static final ComposableLambda emptyLambda = ComposableLambdaKt.composableLambdaInstance(-669490471, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.ColumnScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { CameraModeHintCardKt.CameraModeHintCard(scope, composer, 0); return kotlin.Unit.INSTANCE; });
}
