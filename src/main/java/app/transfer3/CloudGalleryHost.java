/*
 * Composable body that builds two remembered callbacks and hands them, with the tab state, to the
 * activity's CloudScreenContent. The back handler is a UiActionHandler built from the activity,
 * state and state holder, and the recovery handler is a BindingInvalidHandler bound to the
 * activity. Each callback sits in its own replace group, so its remembered slot is checked on its
 * own. Recomposition reuses both objects until one of their inputs changes.
 */
package app.transfer3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.saveable.SaveableStateHolder;

import com.example.paimalink.GalleryActivity;
import app.ui.transfer.UiActionHandler;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import transfer.CloudScreenState;

public final class CloudGalleryHost implements Function2<Composer, Integer, Unit> {
    public final GalleryActivity activity;
    public final CloudScreenState tabs;
    public final State state;
    public final SaveableStateHolder holder;

    public CloudGalleryHost(GalleryActivity activity, CloudScreenState tabs, State state, SaveableStateHolder holder) {
        this.activity = activity;
        this.tabs = tabs;
        this.state = state;
        this.holder = holder;
    }

    @Override
    public final Unit invoke(Composer composerObj, Integer changed) {
        Composer composer = (Composer) composerObj;
        int changedBits = ((Number) changed).intValue();
        if ((changedBits & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1327571955, changedBits, -1, "com.example.paimalink.GalleryActivity.CloudGalleryHost.<anonymous> (GalleryActivity.kt:80)");
            }
            composer.startReplaceGroup(1804602255);
            GalleryActivity hostActivity = this.activity;
            boolean changedInstance = composer.changedInstance(hostActivity);
            State hostState = this.state;
            // The change checks are joined with a non-short-circuit OR, so every input is compared
            // on each pass and the composer records all three.
            boolean changedState = changedInstance | composer.changed(hostState);
            SaveableStateHolder hostHolder = this.holder;
            boolean changedHolder = changedState | composer.changedInstance(hostHolder);
            Object remembered = composer.rememberedValue();
            // The handler is rebuilt when the activity, state or holder changed, or on first
            // composition while the slot still holds the Empty marker; otherwise the stored
            // instance is reused.
            if (changedHolder || remembered == Composer.Companion.getEmpty()) {
                remembered = new UiActionHandler(hostActivity, hostHolder, hostState, 6);
                composer.updateRememberedValue(remembered);
            }
            Object lambda = remembered;
            composer.endReplaceGroup();
            Function0 onBack = (Function0) lambda;
            composer.startReplaceGroup(1804602490);
            boolean changedActivity = composer.changedInstance(hostActivity);
            Object rememberedCallback = composer.rememberedValue();
            // The recovery handler depends only on the activity, so a change to the state or the
            // holder does not replace it.
            if (changedActivity || rememberedCallback == Composer.Companion.getEmpty()) {
                rememberedCallback = new BindingInvalidHandler(hostActivity);
                composer.updateRememberedValue(rememberedCallback);
            }
            Object lambda2 = rememberedCallback;
            composer.endReplaceGroup();
            Function0 onRecovery = (Function0) lambda2;
            int stabilityBits = GalleryActivity.STABILITY_BITS;
            // Because both callbacks come from remembered slots, CloudScreenContent receives the
            // same objects on every recomposition where their inputs did not change.
            this.activity.CloudScreenContent(tabs, onBack, onRecovery, composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
