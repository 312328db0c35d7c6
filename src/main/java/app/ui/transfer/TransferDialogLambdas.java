/*
 * Builds the twenty-nine composable lambdas used by the transfer dialogs, once, when the class is
 * first loaded. Each field wraps one body with composableLambdaInstance under its own integer key.
 * The bodies come from ComposableLambdaBody instances, single-instance classes such as
 * TransferDialogTitle, getters on ComposeButtonLabelLambda, and inline adapters that forward to
 * another composable. Where a body is a ComposableLambdaBody or TransferConfirmExitLambda, the key
 * here equals the key that body's trace start reports, so the two must change together.
 */
package app.ui.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class TransferDialogLambdas {
   /**
    * Fields are declared in name order but assigned in numeric order below; all are final, so the
    * static block sets each exactly once.
    */
   public static final ComposableLambda transferDialogLambda1;
   public static final ComposableLambda transferDialogLambda10;
   public static final ComposableLambda transferDialogLambda11;
   public static final ComposableLambda transferDialogLambda12;
   public static final ComposableLambda transferDialogLambda13;
   public static final ComposableLambda transferDialogLambda14;
   public static final ComposableLambda transferDialogLambda15;
   public static final ComposableLambda transferDialogLambda16;
   public static final ComposableLambda transferDialogLambda17;
   public static final ComposableLambda transferDialogLambda18;
   public static final ComposableLambda transferDialogLambda19;
   public static final ComposableLambda transferDialogLambda2;
   public static final ComposableLambda transferDialogLambda20;
   public static final ComposableLambda transferDialogLambda21;
   public static final ComposableLambda transferDialogLambda22;
   public static final ComposableLambda transferDialogLambda23;
   public static final ComposableLambda transferDialogLambda24;
   public static final ComposableLambda transferDialogLambda25;
   public static final ComposableLambda transferDialogLambda26;
   public static final ComposableLambda transferDialogLambda27;
   public static final ComposableLambda transferDialogLambda28;
   public static final ComposableLambda transferDialogLambda29;
   public static final ComposableLambda transferDialogLambda3;
   public static final ComposableLambda transferDialogLambda4;
   public static final ComposableLambda transferDialogLambda5;
   public static final ComposableLambda transferDialogLambda6;
   public static final ComposableLambda transferDialogLambda7;
   public static final ComposableLambda transferDialogLambda8;
   public static final ComposableLambda transferDialogLambda9;

   static {
      // Keys 308209564 and 300210590 match the trace keys of branches 11 and 12 in
      // ComposableLambdaBody.
      transferDialogLambda1 = ComposableLambdaKt.composableLambdaInstance(308209564, false, ComposableLambdaBody.transferLambda1);
      transferDialogLambda2 = ComposableLambdaKt.composableLambdaInstance(300210590, false, ComposableLambdaBody.transferLambda2);
      transferDialogLambda3 = ComposableLambdaKt.composableLambdaInstance(292211616, false, LoadModeTitleComposable.INSTANCE);
      transferDialogLambda4 = ComposableLambdaKt.composableLambdaInstance(1545245812, false, ResultLambdaBodyDKt.getResultLambdaBodyD());
      // Adapter from a RowScope content lambda: it forwards the scope to UnloadButtonLabel but
      // passes 0 as the change bits, dropping the caller's value.
      transferDialogLambda5 = ComposableLambdaKt.composableLambdaInstance(1241388277, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { UnloadButtonLabel.INSTANCE.invoke(scope, composer, 0); return kotlin.Unit.INSTANCE; });
      transferDialogLambda6 = ComposableLambdaKt.composableLambdaInstance(1769235222, false, ResultLambdaBodyFKt.getResultLambdaBodyF());
      transferDialogLambda7 = ComposableLambdaKt.composableLambdaInstance(-594606440, false, ComposeButtonLabelLambda.INSTANCE.getTransferFirstCancel());
      // 553122346 is also the key TransferConfirmExitLambda passes to traceEventStart; changing
      // one without the other files the trace section under a different key than the lambda.
      transferDialogLambda8 = ComposableLambdaKt.composableLambdaInstance(553122346, false, TransferConfirmExitLambda.INSTANCE);
      // Wraps branch 15 of ComposableLambdaBody, whose trace start uses the same key 1518685163.
      transferDialogLambda9 = ComposableLambdaKt.composableLambdaInstance(1518685163, false, ComposableLambdaBody.exitCameraLambda);
      transferDialogLambda10 = ComposableLambdaKt.composableLambdaInstance(1496677523, false, ConfirmClearButtonContentKt.getConfirmClearButtonContent());
      transferDialogLambda11 = ComposableLambdaKt.composableLambdaInstance(-698551343, false, ComposeButtonLabelLambda.INSTANCE.getTransferSecondCancel());
      transferDialogLambda12 = ComposableLambdaKt.composableLambdaInstance(1144942847, false, TransferDialogTitle.INSTANCE);
      // Like the adapter for transferDialogLambda5, this forwards only the scope to
      // StartButtonLabel and always sends 0 as the change bits.
      transferDialogLambda13 = ComposableLambdaKt.composableLambdaInstance(-2094506847, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { StartButtonLabel.INSTANCE.invoke(scope, composer, 0); return kotlin.Unit.INSTANCE; });
      transferDialogLambda14 = ComposableLambdaKt.composableLambdaInstance(-1756219297, false, ComposeButtonLabelLambda.INSTANCE.getTransferThirdCancel());
      transferDialogLambda15 = ComposableLambdaKt.composableLambdaInstance(-973193715, false, FtpStartTitleText.instance);
      transferDialogLambda16 = ComposableLambdaKt.composableLambdaInstance(-1320994042, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { ProgressLambdaBodyP.INSTANCE.invoke(scope, composer, 0); return kotlin.Unit.INSTANCE; });
      transferDialogLambda17 = ComposableLambdaKt.composableLambdaInstance(1470874948, false, ComposeButtonLabelLambda.INSTANCE.getTransferClose());
      // A two-argument adapter: FtpStatusLabel receives just the composer with change bits 0, so
      // no caller state flows through.
      transferDialogLambda18 = ComposableLambdaKt.composableLambdaInstance(-775623310, false, (kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (composer, changed) -> { FtpStatusLabelKt.FtpStatusLabel(composer, 0); return kotlin.Unit.INSTANCE; });
      transferDialogLambda19 = ComposableLambdaKt.composableLambdaInstance(1009265065, false, TransferTipContent.INSTANCE);
      // The only adapter that forwards part of the caller's bits. changed & 14 keeps bits 1 to 3,
      // the group for its first argument, the scope; for example, changed 7 becomes 6.
      transferDialogLambda20 = ComposableLambdaKt.composableLambdaInstance(-1425137561, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { CloseButtonLabelKt.CloseButtonLabel(scope, composer, changed & 14); return kotlin.Unit.INSTANCE; });
      // Keys 255178261 and -1390187631 repeat the trace keys of branches 13 and 14 in
      // ComposableLambdaBody.
      transferDialogLambda21 = ComposableLambdaKt.composableLambdaInstance(255178261, false, ComposableLambdaBody.transferLambda21);
      transferDialogLambda22 = ComposableLambdaKt.composableLambdaInstance(-1390187631, false, ComposableLambdaBody.transferLambda22);
      transferDialogLambda23 = ComposableLambdaKt.composableLambdaInstance(-1051900081, false, TransferTitleComposable.INSTANCE);
      transferDialogLambda24 = ComposableLambdaKt.composableLambdaInstance(-995003422, false, ComposeButtonLabelLambda.INSTANCE.getTransferSelectAll());
      transferDialogLambda25 = ComposableLambdaKt.composableLambdaInstance(-1183509941, false, ComposeButtonLabelLambda.INSTANCE.getTransferClear());
      // Creates a new ReconnectedButtonContent on every invocation before calling its Content with
      // change bits 0.
      transferDialogLambda26 = ComposableLambdaKt.composableLambdaInstance(-352695998, false, (kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Integer, kotlin.Unit>) (scope, composer, changed) -> { new ReconnectedButtonContent().Content(scope, composer, 0); return kotlin.Unit.INSTANCE; });
      transferDialogLambda27 = ComposableLambdaKt.composableLambdaInstance(-1757887676, false, ComposeButtonLabelLambda.INSTANCE.getTransferHandleLater());
      transferDialogLambda28 = ComposableLambdaKt.composableLambdaInstance(-1557315242, false, ConnectionErrorComposable.INSTANCE);
      transferDialogLambda29 = ComposableLambdaKt.composableLambdaInstance(2035056215, false, UsbErrorContentLambdaKt.getUsbErrorContentLambda());
   }
}
