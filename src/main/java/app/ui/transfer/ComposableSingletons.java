package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Shared composable lambda instances, created once at class load. Each integer is a fixed group
 * key, and changing one gives the lambda a new identity. The false argument marks them untracked.
 */
public abstract class ComposableSingletons {
    public static final ComposableLambda headerLambda = ComposableLambdaKt.composableLambdaInstance(2144605616, false, BackArrowLabel.instance);
    public static final ComposableLambda dialogLambda = ComposableLambdaKt.composableLambdaInstance(1613663833, false, FtpLabelContent.instance);
    public static final ComposableLambda rowLambda = ComposableLambdaKt.composableLambdaInstance(-873029704, false, ImportLabelContent.instance);
    public static final ComposableLambda toolbarLambda = ComposableLambdaKt.composableLambdaInstance(-1398810955, false, SectionLabel.instance);
    public static final ComposableLambda menuLambda = ComposableLambdaKt.composableLambdaInstance(-1551449482, false, TrashIconContent.instance);
    public static final ComposableLambda emptyLambda = ComposableLambdaKt.composableLambdaInstance(-669490471, false, CameraModeHintCard.INSTANCE);
}
