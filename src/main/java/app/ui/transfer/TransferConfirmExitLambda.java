/*
 * Renders one bold 18 sp title Text. TransferDialogLambdas wraps it as transferDialogLambda8 under
 * key 553122346, the same key its trace start reports, and it skips when the change bits and
 * composer allow, like the other bodies here.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TransferConfirmExitLambda implements Function2 {
   public static final TransferConfirmExitLambda INSTANCE = new TransferConfirmExitLambda();

   public TransferConfirmExitLambda() {
   }

   @Override
   public final Object invoke(Object composerObject, Object changedObject) {
      Composer composer = (Composer)composerObject;
      int changed = ((Number)changedObject).intValue();
      if ((changed & 3) != 2 || !composer.getSkipping()) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(553122346, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-8.<anonymous> (TransferDialogs.kt:204)");
         }

         FontWeight bold = FontWeight.Companion.getBold();
         long sp = TextUnitKt.getSp(18);
         // 200070 is 6 + 384 + 3072 + 196608, one bit group each for the text, color, size and
         // weight arguments; mask 131026 clears bits 2, 3 and 5 for the three supplied values
         // after the text.
         ComposeCalls.Text__4IGK_g("确认退出", null, ColorKt.Color(4287317267L), sp, null, bold, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }
}
