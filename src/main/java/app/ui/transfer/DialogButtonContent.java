/*
 * Renders one of four confirm buttons for transfer dialogs, chosen by kind when the object is
 * invoked as a composable body with a composer and changed flags. Every branch follows the same
 * path: skip when allowed, remember a DialogButtonAction built from both callbacks, then draw a
 * Button whose color and label lambda depend on the branch. The kind picks the action's own kind
 * code (5, 6, 7 or 8), the replace-group key and the label; kinds 0, 1 and 2 have their own
 * branches, and any other value falls to the last one.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;

import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;

public final class DialogButtonContent implements kotlin.jvm.functions.Function2 {
    /**
     * Selects the branch in invoke; it is fixed at construction, so one instance always draws the
     * same button.
     */
    public final int kind;
    /**
     * First callback handed to DialogButtonAction; comparing it with composer.changed decides
     * whether the remembered action is rebuilt.
     */
    public final kotlin.jvm.functions.Function0 onPrimary;
    /**
     * Second callback, captured and compared the same way as onPrimary.
     */
    public final kotlin.jvm.functions.Function0 onSecondary;

    public DialogButtonContent(kotlin.jvm.functions.Function0 onPrimary, kotlin.jvm.functions.Function0 onSecondary, int kind) {
        this.kind = kind;
        this.onPrimary = onPrimary;
        this.onSecondary = onSecondary;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each case casts obj to Composer and obj2 to a Number holding the changed flags; passing
        // any other types throws ClassCastException.
        switch (kind) {
            case 0:
                Composer composer = (Composer) obj;
                int intValue = ((Number) obj2).intValue();
                // With changed flags whose low two bits equal 2 and a composer that can skip, the
                // button from the last composition is kept and nothing below runs.
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1240433283, intValue, -1, "com.example.paimalink.ui.components.ClearCacheConfirmDialog.<anonymous> (TransferDialogs.kt:297)");
                    }
                    // The replace group scopes the remember slot below; startReplaceGroup and
                    // endReplaceGroup stay paired within this branch, before the Button call.
                    composer.startReplaceGroup(-578046598);
                    kotlin.jvm.functions.Function0 onPrimary = this.onPrimary;
                    boolean changed = composer.changed(onPrimary);
                    kotlin.jvm.functions.Function0 onSecondary = this.onSecondary;
                    // The non-short-circuit | makes both changed calls run every time, so each
                    // callback's slot is compared and stored even when the first one already
                    // differs.
                    boolean changedInstance = changed | composer.changed(onSecondary);
                    Object rememberedValue = composer.rememberedValue();
                    // On first composition rememberedValue returns the Empty marker, so an action
                    // is created then. After that, it is rebuilt only when a callback instance
                    // changes, which gives Button the same handler across recompositions.
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new DialogButtonAction(onPrimary, onSecondary, 5);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    composer.endReplaceGroup();
                    // Button gets the remembered action as onClick and this branch's label lambda.
                    // The trailing integers are the composer flags and default mask that Button
                    // reads for its parameters.
                    ButtonKt.Button((kotlin.jvm.functions.Function0) rememberedValue, null, false, null, ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ColorKt.Color(4294929259L), 0, 0, 0, composer, ButtonDefaults.$stable << 12 | 6, 14), null, null, null, null, TransferDialogLambdas.transferDialogLambda10, composer, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                int intValue2 = ((Number) obj2).intValue();
                if ((intValue2 & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(985838374, intValue2, -1, "com.example.paimalink.ui.components.ExitConfirmDialog.<anonymous> (TransferDialogs.kt:219)");
                    }
                    // Same steps as case 0, but with its own group key and action kind 6. A
                    // distinct key per branch keeps the remembered slots of different kinds apart.
                    composer2.startReplaceGroup(123137969);
                    kotlin.jvm.functions.Function0 onPrimary2 = this.onPrimary;
                    boolean changed2 = composer2.changed(onPrimary2);
                    kotlin.jvm.functions.Function0 onSecondary2 = this.onSecondary;
                    boolean changedInstance2 = changed2 | composer2.changed(onSecondary2);
                    Object rememberedValue2 = composer2.rememberedValue();
                    if (changedInstance2 || rememberedValue2 == Composer.Companion.getEmpty()) {
                        rememberedValue2 = new DialogButtonAction(onPrimary2, onSecondary2, 6);
                        composer2.updateRememberedValue(rememberedValue2);
                    }
                    composer2.endReplaceGroup();
                    ButtonKt.Button((kotlin.jvm.functions.Function0) rememberedValue2, null, false, null, ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ColorKt.Color(4294936576L), 0, 0, 0, composer2, ButtonDefaults.$stable << 12 | 6, 14), null, null, null, null, TransferDialogLambdas.transferDialogLambda6, composer2, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) obj;
                int intValue3 = ((Number) obj2).intValue();
                if ((intValue3 & 3) == 2 && composer3.getSkipping()) {
                    composer3.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-2064393994, intValue3, -1, "com.example.paimalink.ui.components.FtpStatusDialog.<anonymous> (TransferDialogs.kt:517)");
                    }
                    // Same as case 0 except for the group key, the action kind 7 and the label; it
                    // uses the same color value as case 0.
                    composer3.startReplaceGroup(1388215040);
                    kotlin.jvm.functions.Function0 onPrimary3 = this.onPrimary;
                    boolean changed3 = composer3.changed(onPrimary3);
                    kotlin.jvm.functions.Function0 onSecondary3 = this.onSecondary;
                    boolean changedInstance3 = changed3 | composer3.changed(onSecondary3);
                    Object rememberedValue3 = composer3.rememberedValue();
                    if (changedInstance3 || rememberedValue3 == Composer.Companion.getEmpty()) {
                        rememberedValue3 = new DialogButtonAction(onPrimary3, onSecondary3, 7);
                        composer3.updateRememberedValue(rememberedValue3);
                    }
                    composer3.endReplaceGroup();
                    ButtonKt.Button((kotlin.jvm.functions.Function0) rememberedValue3, null, false, null, ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ColorKt.Color(4294929259L), 0, 0, 0, composer3, ButtonDefaults.$stable << 12 | 6, 14), null, null, null, null, TransferDialogLambdas.transferDialogLambda16, composer3, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return kotlin.Unit.INSTANCE;
            // Any kind other than 0, 1 or 2 lands here and builds an action of kind 8 with its own
            // color and label.
            default:
                Composer composer4 = (Composer) obj;
                int intValue4 = ((Number) obj2).intValue();
                if ((intValue4 & 3) == 2 && composer4.getSkipping()) {
                    composer4.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1253068114, intValue4, -1, "com.example.paimalink.ui.components.UsbRecoveryFailedDialog.<anonymous> (TransferDialogs.kt:865)");
                    }
                    composer4.startReplaceGroup(-683112953);
                    kotlin.jvm.functions.Function0 onPrimary4 = this.onPrimary;
                    boolean changed4 = composer4.changed(onPrimary4);
                    kotlin.jvm.functions.Function0 onSecondary4 = this.onSecondary;
                    boolean changedInstance4 = changed4 | composer4.changed(onSecondary4);
                    Object rememberedValue4 = composer4.rememberedValue();
                    if (changedInstance4 || rememberedValue4 == Composer.Companion.getEmpty()) {
                        rememberedValue4 = new DialogButtonAction(onPrimary4, onSecondary4, 8);
                        composer4.updateRememberedValue(rememberedValue4);
                    }
                    composer4.endReplaceGroup();
                    ButtonKt.Button((kotlin.jvm.functions.Function0) rememberedValue4, null, false, null, ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ColorKt.Color(4283215696L), 0, 0, 0, composer4, ButtonDefaults.$stable << 12 | 6, 14), null, null, null, null, TransferDialogLambdas.transferDialogLambda26, composer4, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
