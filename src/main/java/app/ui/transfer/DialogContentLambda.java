/*
 * Supplies the button or screen content for several dialogs and the transfer screen, picking one
 * of four bodies by kind each time it is invoked with a composer and changed flags. The three
 * constructors store the same three slots, onClick, data and state, whose runtime types depend on
 * kind. Kind 0 expects callbacks plus a MutableState, kind 1 a DownloadState and a callback, kind
 * 2 a VersionCheckResponse and a DownloadState, and any other kind an activity, a listener and a
 * string. invoke casts the slots to those types, so a mismatch throws ClassCastException during
 * composition.
 */
package app.ui.transfer;

import app.ui.ComposeCalls;
import kotlin.jvm.functions.Function1;

import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.ColorKt;

import com.example.paimalink.TransferActivity;
import com.example.paimalink.model.VersionCheckResponse;

import app.camera.DispatchLambda;
import app.camera3.TransferListener;
import app.download.DownloadComplete;
import app.download.DownloadState;
import app.download.Downloading;
import app.transfer3.TransferScreenContent;
import components.DialogScaffold;

public final class DialogContentLambda implements kotlin.jvm.functions.Function2 {
    /**
     * Chooses the body in invoke; the typed constructors fix it to 2 or 1, and the general one
     * takes it as given.
     */
    public final int kind;
    public final Object onClick;
    public final Object data;
    public final Object state;

    /**
     * Fixes kind 2, the close-button body that needs the version response and the download state.
     */
    public DialogContentLambda(VersionCheckResponse data, DownloadState state, kotlin.jvm.functions.Function0 onClick) {
        this.kind = 2;
        this.data = data;
        this.state = state;
        this.onClick = onClick;
    }

    /**
     * General form; the caller must pass slot values whose types match the branch for the given
     * kind.
     */
    public DialogContentLambda(Object onClick, Object data, Object state, int kind) {
        this.kind = kind;
        this.onClick = onClick;
        this.data = data;
        this.state = state;
    }

    /**
     * Fixes kind 1, whose body reads state as a DownloadState and data as a Function1.
     */
    public DialogContentLambda(DownloadState state, Function1 data, kotlin.jvm.functions.Function0 onClick) {
        this.kind = 1;
        this.state = state;
        this.data = data;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer;
        switch (kind) {
            case 0:
                composer = (Composer) obj;
                int intValue = ((Number) obj2).intValue();
                Function1 valueCallback = (Function1) data;
                kotlin.jvm.functions.Function0 nodeFactory = (kotlin.jvm.functions.Function0) onClick;
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1649768815, intValue, -1, "com.example.paimalink.ui.components.FtpStartDialog.<anonymous> (TransferDialogs.kt:419)");
                    }
                    composer.startReplaceGroup(-818599120);
                    // The bitwise | runs both changed checks, so each callback slot is stored. The
                    // handler is rebuilt when either callback changes or on first composition, and
                    // it captures state as it is at that moment.
                    boolean changed = composer.changed(nodeFactory) | composer.changed(valueCallback);
                    Object rememberedValue = composer.rememberedValue();
                    if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                        // UiActionHandler receives both callbacks and the MutableState, with its
                        // own kind 1.
                        rememberedValue = new UiActionHandler(nodeFactory, valueCallback, (MutableState) state, 1);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    composer.endReplaceGroup();
                    ButtonKt.Button((kotlin.jvm.functions.Function0) rememberedValue, null, false, null, ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ColorKt.Color(4283215696L), 0, 0, 0, composer, ButtonDefaults.$stable << 12 | 6, 14), null, null, null, null, (kotlin.jvm.functions.Function3) TransferDialogLambdas.transferDialogLambda13, composer, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                composer = (Composer) obj;
                int intValue2 = ((Number) obj2).intValue();
                Function1 valueCallback2 = (Function1) data;
                DownloadState downloadState = (DownloadState) state;
                if ((intValue2 & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1495554563, intValue2, -1, "com.example.paimalink.ui.components.UpdateDialog.<anonymous> (UpdateDialog.kt:155)");
                    }
                    // Exactly one of three replace groups with different keys is opened. Switching
                    // between download states therefore swaps the group rather than reusing the
                    // previous button's slots.
                    if (downloadState instanceof DownloadComplete) {
                        composer.startReplaceGroup(649608832);
                        // The nested group scopes the remembered DispatchLambda, keyed on the
                        // callback and the download state, so a new completed state yields a new
                        // handler built with kind 9.
                        composer.startReplaceGroup(-1641611092);
                        boolean changedInstance = composer.changed(valueCallback2) | composer.changed(downloadState);
                        Object rememberedValue = composer.rememberedValue();
                        if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                            rememberedValue = new DispatchLambda(9, valueCallback2, downloadState);
                            composer.updateRememberedValue(rememberedValue);
                        }
                        composer.endReplaceGroup();
                        ButtonKt.Button((kotlin.jvm.functions.Function0) rememberedValue, null, false, null, ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ColorKt.Color(4283215696L), 0, 0, 0, composer, ButtonDefaults.$stable << 12 | 6, 14), null, null, null, null, (kotlin.jvm.functions.Function3) UpdateDialogSingletons.checkUpdateLambda, composer, 805306368, 494);
                        composer.endReplaceGroup();
                    } else if (downloadState instanceof Downloading) {
                        composer.startReplaceGroup(650211968);
                        composer.endReplaceGroup();
                    } else {
                        // For any other download state, the stored onClick is used directly as the
                        // button action, without remembering it.
                        composer.startReplaceGroup(650314237);
                        ButtonKt.Button((kotlin.jvm.functions.Function0) onClick, null, false, null, ComposeCalls.buttonColors_ro_MJ88(ButtonDefaults.INSTANCE, ColorKt.Color(4294936576L), 0, 0, 0, composer, ButtonDefaults.$stable << 12 | 6, 14), null, null, null, null, (kotlin.jvm.functions.Function3) UpdateDialogSingletons.installLambda, composer, 805306368, 494);
                        composer.endReplaceGroup();
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                composer = (Composer) obj;
                int intValue3 = ((Number) obj2).intValue();
                if ((intValue3 & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1275650111, intValue3, -1, "com.example.paimalink.ui.components.UpdateDialog.<anonymous> (UpdateDialog.kt:191)");
                    }
                    // The close TextButton appears only when the update is not forced and no
                    // download is running. For example, forceUpdate false with a Downloading state
                    // draws nothing, while forceUpdate false with any other state draws the
                    // button.
                    if (!((VersionCheckResponse) data).getForceUpdate() && !(((DownloadState) state) instanceof Downloading)) {
                        ButtonKt.TextButton((kotlin.jvm.functions.Function0) onClick, null, false, null, null, null, null, null, null, (kotlin.jvm.functions.Function3) UpdateDialogSingletons.closeLambda, composer, 805306368, 510);
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                composer = (Composer) obj;
                // Reuses intValue3, which case 2 declared in the same switch block; Java allows it
                // here because this line assigns it before use.
                intValue3 = ((Number) obj2).intValue();
                if ((intValue3 & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1426774433, intValue3, -1, "com.example.paimalink.TransferActivity.onCreate.<anonymous> (TransferActivity.kt:289)");
                    }
                    // rememberComposableLambda keeps one lambda instance across recompositions and
                    // refreshes the values it captures.
                    // TransferScreenContent's composable invoke is its (Composer, int) form: the lambda calls it.
                    TransferScreenContent content = new TransferScreenContent((TransferActivity) onClick, (TransferListener) data, (String) state);
                    // The wrapper is remembered under key -1689433267 with tracking on, then
                    // handed to DialogScaffold.show with false as its first argument.
                    DialogScaffold.show(false, (kotlin.jvm.functions.Function2) ComposableLambdaKt.rememberComposableLambda(-1689433267, true, (kotlin.jvm.functions.Function2<Composer, Integer, kotlin.Unit>) (c, ch) -> { content.invoke(c, ch); return kotlin.Unit.INSTANCE; }, composer, 54), composer, 384);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
