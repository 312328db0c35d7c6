/*
 * Holds one shared composable lambda, built once at class load from the key-0 body under the same
 * key that body's trace start reports.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class CloudUploadSettingsLambdas {
   public static final ComposableLambda cloudUploadSettingsLambda = ComposableLambdaKt.composableLambdaInstance(1817271078, false, ComposableLambdaBody.cloudUploadSettingsPreview);
}
