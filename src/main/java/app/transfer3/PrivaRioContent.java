/*
 * Composable bodies that put the activity's view model and a remembered finish callback into the
 * root screen, or wrap that screen in a DialogScaffold. The wrapper creates the inner body with
 * rememberComposableLambda under the same key the inner body traces under. Because of that, one
 * inner lambda object lasts across recompositions of the wrapper.
 */
package app.transfer3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.pages.PrivaRioViewModel2;
import com.example.paimalink.PrivaRioActivity;
import privario.PrivaRioScreens;
import refs.MethodReference;
import theme.DialogScaffold;

/**
 * Two composable bodies for PrivaRioActivity, chosen by kind. Kind 0 draws PrivaRioRoot. Any
 * other kind wraps a kind-0 instance in DialogScaffold.
 */
public final class PrivaRioContent implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int kind;
    public final PrivaRioActivity activity;

    public PrivaRioContent(PrivaRioActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object composerObj, Object changed) {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (kind) {
            case 0:
                Composer composer = (Composer) composerObj;
                int changedBits = ((Number) changed).intValue();
                // When the low two changed bits equal 2 and the composer is skipping, the previous
                // output is kept and neither the view model nor the callback is read.
                if ((changedBits & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(988189339, changedBits, -1, "com.example.paimalink.PrivaRioActivity.onCreate.<anonymous>.<anonymous> (PrivaRioActivity.kt:82)");
                    }
                    int defaultFlag = PrivaRioActivity.DEFAULT_FLAG;
                    PrivaRioActivity hostActivity = this.activity;
                    // The view model is read from the activity on every pass that is not skipped
                    // rather than remembered, so the root always receives the activity's current
                    // one.
                    PrivaRioViewModel2 value = hostActivity.getViewModel();
                    composer.startReplaceGroup(1013360355);
                    boolean changedInstance = composer.changedInstance(hostActivity);
                    Object remembered = composer.rememberedValue();
                    // The finish reference is remembered and keyed on the activity instance.
                    // Recompositions hand PrivaRioRoot the same callback object, and a new
                    // activity instance gets a fresh reference bound to itself.
                    if (changedInstance || remembered == Composer.Companion.getEmpty()) {
                        // Bound reference to the activity's finish()
                        MethodReference finishRef = new MethodReference(0, hostActivity, PrivaRioActivity.class, "finish", "finish()V", 0, 12);
                        composer.updateRememberedValue(finishRef);
                        remembered = finishRef;
                    }
                    // The slot can hold an object stored on an earlier pass, so it is read back as
                    // a KFunction and cast to Function0. Only MethodReference values are ever
                    // stored in this group.
                    kotlin.reflect.KFunction<?> callback = (kotlin.reflect.KFunction<?>) remembered;
                    composer.endReplaceGroup();
                    PrivaRioScreens.PrivaRioRoot(value, (kotlin.jvm.functions.Function0<kotlin.Unit>) callback, composer, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return unit;
            default:
                Composer composer2 = (Composer) composerObj;
                int changedBits2 = ((Number) changed).intValue();
                if ((changedBits2 & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(774280365, changedBits2, -1, "com.example.paimalink.PrivaRioActivity.onCreate.<anonymous> (PrivaRioActivity.kt:81)");
                    }
                    // The wrapper passes true for tracking and reuses key 988189339, so each pass
                    // updates the same remembered inner lambda instead of allocating a new body
                    // for the scaffold.
                    DialogScaffold.a(false, (kotlin.jvm.functions.Function2) ComposableLambdaKt.rememberComposableLambda(988189339, true, new PrivaRioContent(this.activity, 0), composer2, 54), composer2, 384);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return unit;
        }
    }
}
