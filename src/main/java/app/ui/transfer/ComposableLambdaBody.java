/*
 * Renders the bodies of seventeen small composable lambdas from one Function2 class. Each shared
 * instance carries an integer key, and invoke switches on that key to run one body. Other classes
 * in this package wrap some of these instances with composableLambdaInstance, under a key equal to
 * the one the chosen branch passes to traceEventStart. Every branch follows the same order: decode
 * the composer and change bits, then either skip the group or emit its content between optional
 * trace start and end events, and finally return Unit. Seven branches emit a single Text; the
 * other ten emit nothing between their trace calls.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Holds no state apart from the immutable key, so each shared instance can be reused by every
 * composition that holds it.
 */
public final class ComposableLambdaBody implements Function2 {
   /**
    * The seventeen shared instances use keys 0 through 16 in declaration order. The switch in
    * invoke matches on this key, so a new instance needs a fresh key plus its own case; otherwise
    * it lands in the default branch.
    */
   public static final ComposableLambdaBody cloudUploadSettingsPreview = new ComposableLambdaBody(0);
   public static final ComposableLambdaBody defaultGalleryLambda1 = new ComposableLambdaBody(1);
   public static final ComposableLambdaBody defaultGalleryLambda3 = new ComposableLambdaBody(2);
   public static final ComposableLambdaBody exifInfoLambda = new ComposableLambdaBody(3);
   public static final ComposableLambdaBody importModeLambda1 = new ComposableLambdaBody(4);
   public static final ComposableLambdaBody importModeLambda7 = new ComposableLambdaBody(5);
   public static final ComposableLambdaBody mtpStopImportLambda = new ComposableLambdaBody(6);
   public static final ComposableLambdaBody mtpLoadingLambda = new ComposableLambdaBody(7);
   public static final ComposableLambdaBody privaRioExitLambda = new ComposableLambdaBody(8);
   public static final ComposableLambdaBody reprintExampleLambda = new ComposableLambdaBody(9);
   public static final ComposableLambdaBody secureCopyCountLambda = new ComposableLambdaBody(10);
   public static final ComposableLambdaBody transferLambda1 = new ComposableLambdaBody(11);
   public static final ComposableLambdaBody transferLambda2 = new ComposableLambdaBody(12);
   public static final ComposableLambdaBody transferLambda21 = new ComposableLambdaBody(13);
   public static final ComposableLambdaBody transferLambda22 = new ComposableLambdaBody(14);
   public static final ComposableLambdaBody exitCameraLambda = new ComposableLambdaBody(15);
   public static final ComposableLambdaBody updateDialogLambda = new ComposableLambdaBody(16);
   /**
    * Branch selector read on each invoke; it is fixed at construction, so an instance always
    * renders the same body.
    */
   public final int key;

   public ComposableLambdaBody(int key) {
      this.key = key;
   }

   // Each instance renders the body of one composable lambda, selected by its key
   @Override
   public final Object invoke(Object composerObject, Object changedObject) {
      // Cases are matched by value, so their listed order does not matter. Key 16
      // (updateDialogLambda) has no case of its own and reaches default, as would any out-of-range
      // key.
      switch(this.key) {
      // Branch for secureCopyCountLambda; its trace key -1656693455 is the key
      // ComposableLambdaRegistry uses when wrapping this instance.
      case 10: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         // Compose passes the change bits as a boxed Number, and the body is skipped only when the
         // low two bits equal 2 and the composer reports it may skip. For example, changed 2 with
         // skipping true goes to skipToGroupEnd, while changed 3, or 2 with skipping false,
         // renders the text.
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               // Trace events are emitted only while a trace is active, and each start is closed
               // by the matching traceEventEnd below so the trace sections stay balanced.
               ComposerKt.traceEventStart(-1656693455, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$SecureCopyCountDialogKt.lambda-3.<anonymous> (SecureCopyCountDialog.kt:20)");
            }

            // Only the text is supplied. The mask 131070 sets every bit from 1 to 16 and leaves
            // bit 0 clear, matching one non-default first argument followed by sixteen defaults;
            // the 6 sits in the bit group of that first argument.
            ComposeCalls.Text__4IGK_g("选择安全传输份数", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            // When skipped, the composer jumps past this group's recorded content instead of
            // re-emitting it, which keeps slot positions aligned with the previous pass.
            composer.skipToGroupEnd();
         }

         // Every branch returns Unit, the Kotlin void value that Function2 callers expect.
         return Unit.INSTANCE;
      }
      // Branch for importModeLambda7; between the trace calls it emits no UI, so invoking it adds
      // no content.
      case 5: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(-1068874985, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$ImportModeDialogKt.lambda-7.<anonymous> (ImportModeDialog.kt:234)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for transferLambda2, wrapped in TransferDialogLambdas as transferDialogLambda2
      // under the same key 300210590 that this trace reports.
      case 12: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(300210590, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-2.<anonymous> (TransferDialogs.kt:184)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for defaultGalleryLambda3: a single Text with only its string given.
      case 2: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(-224345042, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$DefaultGalleryPickerDialogKt.lambda-3.<anonymous> (DefaultGalleryPickerDialog.kt:75)");
            }

            ComposeCalls.Text__4IGK_g("默认云相册", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for mtpStopImportLambda; it uses the same single-Text pattern and the same default
      // mask as key 10.
      case 6: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(-597269044, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$MTPImportProgressOverlayKt.lambda-4.<anonymous> (MTPImportProgressOverlay.kt:170)");
            }

            ComposeCalls.Text__4IGK_g("停止导入", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for privaRioExitLambda.
      case 8: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         // The condition is written inverted here, skipping first and rendering otherwise; the
         // outcome for every changed value matches the other branches.
         if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
         } else {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(-1689093191, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$PrivaRioComponentsKt.lambda-4.<anonymous> (PrivaRioComponents.kt:108)");
            }

            ComposeCalls.Text__4IGK_g("退出大头贴模式将丢失当前进度，确定要退出吗？", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         }

         return Unit.INSTANCE;
      }
      // Branch for importModeLambda1.
      case 4: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(240070700, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$ImportModeDialogKt.lambda-1.<anonymous> (ImportModeDialog.kt:142)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for exifInfoLambda: a close glyph whose color is read from the current
      // MaterialTheme.
      case 3: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(1025151357, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$ExifInfoDialogKt.lambda-1.<anonymous> (ExifInfoDialog.kt:61)");
            }

            long sp = TextUnitKt.getSp(18);
            // The color comes from the theme's colorScheme at composition time, so it follows
            // theme changes. 3078 is 6 plus 3072, flagging the first and fourth arguments (text
            // and size), and mask 131058 leaves bits 2 and 3 clear because color and size are
            // passed.
            ComposeCalls.Text__4IGK_g("✕", null, ComposeCalls.getOnSurfaceVariant_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), sp, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058);
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for defaultGalleryLambda1.
      case 1: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(-1435894606, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$DefaultGalleryPickerDialogKt.lambda-1.<anonymous> (DefaultGalleryPickerDialog.kt:95)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for transferLambda1, wrapped as transferDialogLambda1 under key 308209564.
      case 11: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(308209564, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-1.<anonymous> (TransferDialogs.kt:183)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for mtpLoadingLambda.
      case 7: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(1026659161, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$MTPLoadingDialogKt.lambda-1.<anonymous> (MTPLoadingDialog.kt:55)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for cloudUploadSettingsPreview, the body that CloudUploadSettingsLambdas wraps
      // under key 1817271078.
      case 0: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(1817271078, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$CloudUploadSettingsPanelKt.lambda-1.<anonymous> (CloudUploadSettingsPanel.kt:142)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for transferLambda21, wrapped as transferDialogLambda21 under key 255178261.
      case 13: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(255178261, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-21.<anonymous> (TransferDialogs.kt:651)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for reprintExampleLambda: a sample-name hint at 14 sp.
      case 9: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(-83032431, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$ReprintPanelKt.lambda-1.<anonymous> (ReprintPanel.kt:93)");
            }

            // Among bits 1 to 16, mask 131062 clears only bit 3, because the font size is
            // supplied; 3078 flags that size argument alongside the text.
            ComposeCalls.Text__4IGK_g("例如 IMG_000302", null, 0L, TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131062);
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for transferLambda22, wrapped as transferDialogLambda22 under key -1390187631.
      case 14: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(-1390187631, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-22.<anonymous> (TransferDialogs.kt:816)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Branch for exitCameraLambda, wrapped as transferDialogLambda9 under key 1518685163.
      case 15: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(1518685163, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$TransferDialogsKt.lambda-9.<anonymous> (TransferDialogs.kt:212)");
            }

            long sp = TextUnitKt.getSp(14);
            // 3462 is 6 + 384 + 3072, one group each for the text, color and size arguments, all
            // fixed values here; mask 131058 clears bits 2 and 3 for the same color and size.
            ComposeCalls.Text__4IGK_g("确定要退出相机传输界面吗？", null, ColorKt.Color(4287317267L), sp, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058);
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      // Reached by updateDialogLambda (key 16) and by any key with no case above; it emits nothing
      // between its trace calls.
      default: {
         Composer composer = (Composer)composerObject;
         int changed = ((Number)changedObject).intValue();
         if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(-884705758, changed, -1, "com.example.paimalink.ui.components.ComposableSingletons$UpdateDialogKt.lambda-5.<anonymous> (UpdateDialog.kt:255)");
            }

            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd();
            }
         } else {
            composer.skipToGroupEnd();
         }

         return Unit.INSTANCE;
      }
      }
   }
}
