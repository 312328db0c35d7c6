/*
 * Builds three shared composable lambdas when the class loads. Two wrap button-label bodies from
 * ComposeButtonLabelLambda, and the third wraps the key-10 body of ComposableLambdaBody under the
 * same key its trace reports; all three have tracking off.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableLambdaRegistry {
   public static final ComposableLambda firstLambda;
   public static final ComposableLambda secondLambda;
   public static final ComposableLambda secureCopyCountLambdaInstance;

   static {
      firstLambda = ComposableLambdaKt.composableLambdaInstance(-504571670, false, ComposeButtonLabelLambda.INSTANCE.getSecureCopyConfirmTransfer());
      secondLambda = ComposableLambdaKt.composableLambdaInstance(-78017172, false, ComposeButtonLabelLambda.INSTANCE.getSecureCopyCancel());
      secureCopyCountLambdaInstance = ComposableLambdaKt.composableLambdaInstance(-1656693455, false, ComposableLambdaBody.secureCopyCountLambda);
   }
}
