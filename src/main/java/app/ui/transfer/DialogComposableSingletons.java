/*
 * Holds eleven composable lambdas for the import and storage dialogs, each created once when the
 * class loads with a fixed key and with tracking turned off. Most wrap bodies taken from shared
 * instances or getters. Two inline bodies call a row-scoped function.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class DialogComposableSingletons {
    public static final ComposableLambda titleLambda = ComposableLambdaKt.composableLambdaInstance(240070700, false, ComposableLambdaBody.importModeLambda1);
    /**
     * The body comes from a getter on ComposeButtonLabelLambda.INSTANCE, so the same body object
     * backs this lambda on every use.
     */
    public static final ComposableLambda confirmLambda = ComposableLambdaKt.composableLambdaInstance(-1465303957, false, ComposeButtonLabelLambda.INSTANCE.getImportModeCancel());
    public static final ComposableLambda contentLambda = ComposableLambdaKt.composableLambdaInstance(1719586096, false, ImportModeTitle.instance);
    /**
     * Forwards changed & 14, which keeps only bits 1 to 3 of the caller's flags; for example, 22 &
     * 14 gives 6.
     */
    public static final ComposableLambda sheetLambda = ComposableLambdaKt.composableLambdaInstance(1157341143, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { ImportFromPhoneLabelKt.ImportFromPhoneLabel(scope, composer, changed & 14); return kotlin.Unit.INSTANCE; });
    public static final ComposableLambda cardLambda = ComposableLambdaKt.composableLambdaInstance(223992846, false, ImportModeButtonContentKt.getImportModeButtonContent());
    /**
     * Passes 0 instead of a masked value, so the callee ignores the caller's flags.
     */
    public static final ComposableLambda bannerLambda = ComposableLambdaKt.composableLambdaInstance(-2043698636, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { ImportModeButtonContent2.INSTANCE.invoke(scope, composer, 0); return kotlin.Unit.INSTANCE; });
    public static final ComposableLambda rowLambda = ComposableLambdaKt.composableLambdaInstance(-1068874985, false, ComposableLambdaBody.importModeLambda7);
    public static final ComposableLambda footerLambda = ComposableLambdaKt.composableLambdaInstance(1843021526, false, ComposeButtonLabelLambda.INSTANCE.getImportModeSecondaryCancel());
    /**
     * The key -71761381 is the same one that ImportModeDialogTitle reports in its trace call.
     */
    public static final ComposableLambda emptyLambda = ComposableLambdaKt.composableLambdaInstance(-71761381, false, ImportModeDialogTitle.INSTANCE);
    public static final ComposableLambda loadingLambda = ComposableLambdaKt.composableLambdaInstance(-1319157694, false, AlbumButtonLabelKt.getAlbumButtonLabel());
    public static final ComposableLambda toolbarLambda = ComposableLambdaKt.composableLambdaInstance(-2068172807, false, CameraButtonLabelKt.getCameraButtonLabel());
}
