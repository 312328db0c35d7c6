/*
 * Draws one of twenty button bodies, picked by classId: icon buttons for screen headers, text and
 * filled buttons for dialogs, and one top app bar that nests another instance of this class.
 * Compose invokes it with a Composer and a change-flag int. Each branch first decides whether it
 * may skip, then brackets a single Material3 call with optional trace events. The captured onClick
 * is handed unchanged to whichever button is drawn, while the label or icon comes from static
 * composable lambdas held in other classes.
 */
package com.example.paimalink.ui.screen;

import app.ui.ComposeCalls;

import androidx.compose.material3.AppBarKt;
import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TopAppBarDefaults;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.ColorKt;

import app.ui.transfer.ComposableLambdaRegistry;
import app.ui.transfer.ComposableSingletons2;
import app.ui.transfer.ComposableSingletonsCommon;
import app.ui.transfer.DialogComposableSingletons;
import app.ui.transfer.MiscComposableLambdas;
import app.ui.transfer.MoreComposableSingletons;
import app.ui.transfer.PanelLambdas;
import app.ui.transfer.TransferDialogLambdas;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Both fields are final and the class keeps no other state, so one instance can be invoked any
 * number of times and draws the same branch each time.
 */
public final class ButtonContentLambda implements Function2 {

    // Selects which button or app bar body this instance renders.
    public final int classId;
    /**
     * Passed as the button's onClick in every branch, including the icon button nested by case 3;
     * this class only hands it on and never calls it.
     */
    public final Function0 onClick;

    public ButtonContentLambda(int i, Function0 function0) {
        this.classId = i;
        this.onClick = function0;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // There is no range check: any classId outside 0 to 18, negatives included, reaches the
        // default branch and draws the UsbRecoveryFailedDialog button.
        switch (this.classId) {
            case 0:
                Composer composer = (Composer) obj;
                // The flags are cast to Number rather than Integer, so any boxed numeric type is
                // accepted before intValue() narrows it.
                int intValue = ((Number) obj2).intValue();
                // The low two bits decide skipping. With flags 6, 6 & 3 is 2, so if getSkipping()
                // is also true the whole group is skipped and the earlier output kept. With flags
                // 7, 7 & 3 is 3 and the body always runs. Every branch repeats this check.
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Tracing runs only while a composition trace is recording. The numeric key
                    // and the label name this group in the trace, and each start is matched by the
                    // traceEventEnd that follows the drawing call.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(375903215, intValue, -1, "com.example.paimalink.ui.screen.MTPImportScreen.<anonymous>.<anonymous> (MTPImportScreen.kt:155)");
                    }
                    // The icon comes from the shared headerLambda. The trailing 30 has bits 1 to 4
                    // set, covering the null and false placeholders between onClick and the
                    // content lambda.
                    IconButtonKt.IconButton(this.onClick, null, false, null, null, (Function2) ScreenComposables.headerLambda, composer, 196608, 30);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                // The Unit return only satisfies Function2; everything drawn goes through the
                // composer, not the return value.
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                int intValue2 = ((Number) obj2).intValue();
                if ((intValue2 & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-2831992, intValue2, -1, "com.example.paimalink.ui.screen.PhoneGalleryListScreen.<anonymous>.<anonymous> (PhoneGalleryListScreen.kt:130)");
                    }
                    // Same icon-button call as case 0, with PreviewLambdas.previewLambda as the
                    // icon.
                    IconButtonKt.IconButton(this.onClick, null, false, null, null, (Function2) PreviewLambdas.previewLambda, composer2, 196608, 30);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) obj;
                int intValue3 = ((Number) obj2).intValue();
                if ((intValue3 & 3) == 2 && composer3.getSkipping()) {
                    composer3.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1052089264, intValue3, -1, "com.example.paimalink.ui.screen.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:74)");
                    }
                    // Besides direct use with id 2, this branch is reached from case 3, which
                    // wraps an instance with id 2 as the app bar's icon. Its trace key -1052089264
                    // is the same key used to remember it there.
                    IconButtonKt.IconButton(this.onClick, null, false, null, null, (Function2) ComposableSingletons.lambda2, composer3, 196608, 30);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 3:
                Composer composer4 = (Composer) obj;
                int intValue4 = ((Number) obj2).intValue();
                if ((intValue4 & 3) == 2 && composer4.getSkipping()) {
                    composer4.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(781018326, intValue4, -1, "com.example.paimalink.ui.screen.SettingsScreen.<anonymous> (SettingsScreen.kt:71)");
                    }
                    // The title is a shared singleton lambda that captures nothing, so it needs no
                    // remembering here; only the icon content, which captures onClick, goes
                    // through rememberComposableLambda.
                    ComposableLambda title = ComposableSingletons.lambda1;
                    // Remembered under key -1052089264 so the composable lambda keeps its identity
                    // across recompositions. The ButtonContentLambda built on each pass is stored
                    // into the remembered one rather than replacing it, which keeps onClick
                    // current.
                    Function2 rememberComposableLambda = ComposableLambdaKt.rememberComposableLambda(-1052089264, true, new ButtonContentLambda(2, this.onClick), composer4, 54);
                    TopAppBarDefaults topAppBarDefaults = TopAppBarDefaults.INSTANCE;
                    MaterialTheme materialTheme = MaterialTheme.INSTANCE;
                    // The one stability flag is reused for the three getColorScheme reads below,
                    // each of which reads the current theme's colour scheme.
                    int i = MaterialTheme.$stable;
                    // The bar takes its colours from the theme: primary goes in the first colour
                    // slot, onPrimary in the third and fourth, and 0L in the second and fifth. A
                    // theme change therefore recolours this bar without any change here. The
                    // remembered icon lambda is the third argument.
                    ComposeCalls.TopAppBar_GHTll3U(title, null, rememberComposableLambda, null, 0.0f, null, ComposeCalls.topAppBarColors_zjMxDiM(topAppBarDefaults, ComposeCalls.getPrimary_0d7_KjU(materialTheme.getColorScheme(composer4, i)), 0L, ComposeCalls.getOnPrimary_0d7_KjU(materialTheme.getColorScheme(composer4, i)), ComposeCalls.getOnPrimary_0d7_KjU(materialTheme.getColorScheme(composer4, i)), 0L, composer4, TopAppBarDefaults.$stable << 15, 18), null, composer4, 390, 186);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 4:
                Composer composer5 = (Composer) obj;
                int intValue5 = ((Number) obj2).intValue();
                if ((intValue5 & 3) == 2 && composer5.getSkipping()) {
                    composer5.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-830119824, intValue5, -1, "com.example.paimalink.ui.components.DefaultGalleryPickerDialog.<anonymous> (DefaultGalleryPickerDialog.kt:96)");
                    }
                    // Text buttons take their label as a three-argument lambda, hence the
                    // Function3 cast. The trailing 510 has bits 1 to 8 set, matching the eight
                    // placeholders between onClick and the label.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) PanelLambdas.titleLambda, composer5, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 5:
                Composer composer6 = (Composer) obj;
                int intValue6 = ((Number) obj2).intValue();
                if ((intValue6 & 3) == 2 && composer6.getSkipping()) {
                    composer6.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1167655250, intValue6, -1, "com.example.paimalink.ui.components.ImportModeDialog.<anonymous> (ImportModeDialog.kt:144)");
                    }
                    // Same call as case 4 except for the label, here
                    // DialogComposableSingletons.confirmLambda.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) DialogComposableSingletons.confirmLambda, composer6, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 6:
                Composer composer7 = (Composer) obj;
                int intValue7 = ((Number) obj2).intValue();
                if ((intValue7 & 3) == 2 && composer7.getSkipping()) {
                    composer7.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-570318183, intValue7, -1, "com.example.paimalink.ui.components.PhonePhotoSourceDialog.<anonymous> (ImportModeDialog.kt:236)");
                    }
                    // Differs from case 5 only in using footerLambda as the label, so the two
                    // dialogs share every other button setting.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) DialogComposableSingletons.footerLambda, composer7, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 7:
                Composer composer8 = (Composer) obj;
                int intValue8 = ((Number) obj2).intValue();
                if ((intValue8 & 3) == 2 && composer8.getSkipping()) {
                    composer8.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1450378040, intValue8, -1, "com.example.paimalink.ui.components.CancelImportDialog.<anonymous> (MTPImportProgressOverlay.kt:182)");
                    }
                    // Unlike cases 4 to 6, this text button gets custom colours, so it builds a
                    // ButtonColors first and passes it in the fifth argument.
                    ButtonDefaults buttonDefaults = ButtonDefaults.INSTANCE;
                    // Color(Long) reads the literal as a 32-bit ARGB value. No other branch uses
                    // this literal.
                    long Color = ColorKt.Color(4294929259L);
                    // The custom colour fills the second colour slot and 0L the other three. The
                    // trailing 13 has bits 0, 2 and 3 set, matching those 0L slots.
                    ButtonColors colors = ComposeCalls.textButtonColors_ro_MJ88(buttonDefaults, 0L, Color, 0L, 0L, composer8, (ButtonDefaults.$stable << 12) | 48, 13);
                    // 494 differs from 510 only in bit 4 (value 16), because the fifth argument
                    // now carries colors instead of a null placeholder.
                    ButtonKt.TextButton(this.onClick, null, false, null, colors, null, null, null, null, (Function3) ComposableSingletons2.lambda2, composer8, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 8:
                Composer composer9 = (Composer) obj;
                int intValue9 = ((Number) obj2).intValue();
                if ((intValue9 & 3) == 2 && composer9.getSkipping()) {
                    composer9.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1023823542, intValue9, -1, "com.example.paimalink.ui.components.CancelImportDialog.<anonymous> (MTPImportProgressOverlay.kt:192)");
                    }
                    // Second button traced under CancelImportDialog. It keeps default colours, so
                    // it uses 510 and no ButtonColors.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) ComposableSingletons2.lambda3, composer9, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 9:
                Composer composer10 = (Composer) obj;
                int intValue10 = ((Number) obj2).intValue();
                if ((intValue10 & 3) == 2 && composer10.getSkipping()) {
                    composer10.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1364946711, intValue10, -1, "com.example.paimalink.ui.components.MTPLoadingDialog.<anonymous> (MTPLoadingDialog.kt:57)");
                    }
                    // Default-coloured text button labelled by
                    // MoreComposableSingletons.buttonContent. Its shape matches cases 4 to 6.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) MoreComposableSingletons.buttonContent, composer10, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 10:
                Composer composer11 = (Composer) obj;
                int intValue11 = ((Number) obj2).intValue();
                if ((intValue11 & 3) == 2 && composer11.getSkipping()) {
                    composer11.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1514385932, intValue11, -1, "com.example.paimalink.ui.components.ExitConfirmationDialog.<anonymous> (PrivaRioComponents.kt:110)");
                    }
                    // Cases 10 and 11 are both traced under ExitConfirmationDialog. Each draws
                    // from its own instance's onClick, so each button acts only through the
                    // callback its instance was built with.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) ComposableSingletonsCommon.lambda1, composer11, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 11:
                Composer composer12 = (Composer) obj;
                int intValue12 = ((Number) obj2).intValue();
                if ((intValue12 & 3) == 2 && composer12.getSkipping()) {
                    composer12.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(992711542, intValue12, -1, "com.example.paimalink.ui.components.ExitConfirmationDialog.<anonymous> (PrivaRioComponents.kt:115)");
                    }
                    // Same as case 10 apart from the label lambda and the trace key.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) ComposableSingletonsCommon.lambda2, composer12, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 12:
                Composer composer13 = (Composer) obj;
                int intValue13 = ((Number) obj2).intValue();
                if ((intValue13 & 3) == 2 && composer13.getSkipping()) {
                    composer13.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-2083247953, intValue13, -1, "com.example.paimalink.ui.components.SecureCopyCountDialog.<anonymous> (SecureCopyCountDialog.kt:33)");
                    }
                    // Default-coloured text button labelled by
                    // ComposableLambdaRegistry.secondLambda.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) ComposableLambdaRegistry.secondLambda, composer13, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 13:
                Composer composer14 = (Composer) obj;
                int intValue14 = ((Number) obj2).intValue();
                if ((intValue14 & 3) == 2 && composer14.getSkipping()) {
                    composer14.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1570990101, intValue14, -1, "com.example.paimalink.ui.components.HelpDialog.<anonymous> (SettingsPanelHost.kt:397)");
                    }
                    // Default-coloured text button labelled by
                    // MiscComposableLambdas.privaRioLambda.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, (Function3) MiscComposableLambdas.privaRioLambda, composer14, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 14:
                Composer composer15 = (Composer) obj;
                int intValue15 = ((Number) obj2).intValue();
                if ((intValue15 & 3) == 2 && composer15.getSkipping()) {
                    composer15.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-954795583, intValue15, -1, "com.example.paimalink.ui.components.ClearCacheConfirmDialog.<anonymous> (TransferDialogs.kt:314)");
                    }
                    // From here on, the branches draw filled Buttons rather than TextButtons, each
                    // with its own container colour.
                    ButtonDefaults buttonDefaults3 = ButtonDefaults.INSTANCE;
                    long Color2 = ColorKt.Color(4291611852L);
                    // buttonColors gets the custom colour in its first slot. Its mask 14 has bits
                    // 1 to 3 set, matching the three 0L slots, and 494 again marks the fifth
                    // Button argument as supplied.
                    ButtonKt.Button(this.onClick, null, false, null, ComposeCalls.buttonColors_ro_MJ88(buttonDefaults3, Color2, 0L, 0L, 0L, composer15, (ButtonDefaults.$stable << 12) | 6, 14), null, null, null, null, (Function3) TransferDialogLambdas.transferDialogLambda11, composer15, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 15:
                Composer composer16 = (Composer) obj;
                int intValue16 = ((Number) obj2).intValue();
                if ((intValue16 & 3) == 2 && composer16.getSkipping()) {
                    composer16.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1378003288, intValue16, -1, "com.example.paimalink.ui.components.ExitConfirmDialog.<anonymous> (TransferDialogs.kt:236)");
                    }
                    ButtonDefaults buttonDefaults5 = ButtonDefaults.INSTANCE;
                    long Color3 = ColorKt.Color(4291611852L);
                    // Uses the same colour literal as cases 14, 16, 17 and default. Each branch
                    // builds its own ButtonColors, so editing one literal leaves the others
                    // unchanged.
                    ButtonKt.Button(this.onClick, null, false, null, ComposeCalls.buttonColors_ro_MJ88(buttonDefaults5, Color3, 0L, 0L, 0L, composer16, (ButtonDefaults.$stable << 12) | 6, 14), null, null, null, null, (Function3) TransferDialogLambdas.transferDialogLambda7, composer16, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 16:
                Composer composer17 = (Composer) obj;
                int intValue17 = ((Number) obj2).intValue();
                if ((intValue17 & 3) == 2 && composer17.getSkipping()) {
                    composer17.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1311481265, intValue17, -1, "com.example.paimalink.ui.components.FtpStartDialog.<anonymous> (TransferDialogs.kt:436)");
                    }
                    ButtonDefaults buttonDefaults7 = ButtonDefaults.INSTANCE;
                    long Color4 = ColorKt.Color(4291611852L);
                    // Same filled-button setup as case 15, labelled by transferDialogLambda14.
                    ButtonKt.Button(this.onClick, null, false, null, ComposeCalls.buttonColors_ro_MJ88(buttonDefaults7, Color4, 0L, 0L, 0L, composer17, (ButtonDefaults.$stable << 12) | 6, 14), null, null, null, null, (Function3) TransferDialogLambdas.transferDialogLambda14, composer17, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 17:
                Composer composer18 = (Composer) obj;
                int intValue18 = ((Number) obj2).intValue();
                if ((intValue18 & 3) == 2 && composer18.getSkipping()) {
                    composer18.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(727474996, intValue18, -1, "com.example.paimalink.ui.components.FtpStatusDialog.<anonymous> (TransferDialogs.kt:534)");
                    }
                    ButtonDefaults buttonDefaults9 = ButtonDefaults.INSTANCE;
                    long Color5 = ColorKt.Color(4291611852L);
                    // Same filled-button setup as case 15, labelled by transferDialogLambda17.
                    ButtonKt.Button(this.onClick, null, false, null, ComposeCalls.buttonColors_ro_MJ88(buttonDefaults9, Color5, 0L, 0L, 0L, composer18, (ButtonDefaults.$stable << 12) | 6, 14), null, null, null, null, (Function3) TransferDialogLambdas.transferDialogLambda17, composer18, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 18:
                Composer composer19 = (Composer) obj;
                int intValue19 = ((Number) obj2).intValue();
                if ((intValue19 & 3) == 2 && composer19.getSkipping()) {
                    composer19.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1128843863, intValue19, -1, "com.example.paimalink.ui.components.NetworkDetailDialog.<anonymous> (TransferDialogs.kt:638)");
                    }
                    ButtonDefaults buttonDefaults11 = ButtonDefaults.INSTANCE;
                    // Only case 18 uses this second literal; apart from the colour and the label,
                    // the call matches cases 14 to 17.
                    long Color6 = ColorKt.Color(4294936576L);
                    ButtonKt.Button(this.onClick, null, false, null, ComposeCalls.buttonColors_ro_MJ88(buttonDefaults11, Color6, 0L, 0L, 0L, composer19, (ButtonDefaults.$stable << 12) | 6, 14), null, null, null, null, (Function3) TransferDialogLambdas.transferDialogLambda20, composer19, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            default:
                Composer composer20 = (Composer) obj;
                int intValue20 = ((Number) obj2).intValue();
                if ((intValue20 & 3) == 2 && composer20.getSkipping()) {
                    composer20.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-152123564, intValue20, -1, "com.example.paimalink.ui.components.UsbRecoveryFailedDialog.<anonymous> (TransferDialogs.kt:882)");
                    }
                    ButtonDefaults buttonDefaults13 = ButtonDefaults.INSTANCE;
                    long Color7 = ColorKt.Color(4291611852L);
                    // Has no case label, so it also draws for every id the switch does not list.
                    // Colour handling matches cases 14 to 17.
                    ButtonKt.Button(this.onClick, null, false, null, ComposeCalls.buttonColors_ro_MJ88(buttonDefaults13, Color7, 0L, 0L, 0L, composer20, (ButtonDefaults.$stable << 12) | 6, 14), null, null, null, null, (Function3) TransferDialogLambdas.transferDialogLambda27, composer20, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
