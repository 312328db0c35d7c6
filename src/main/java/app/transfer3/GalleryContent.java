package app.transfer3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.example.paimalink.GalleryActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import theme.DialogScaffold;

/**
 * Two composable bodies for GalleryActivity, chosen by kind. Kind 0 draws the cloud gallery host.
 * Any other kind wraps a kind-0 instance in DialogScaffold.
 */
public final class GalleryContent implements Function2<Composer, Integer, Unit> {
    public final int kind;
    public final GalleryActivity activity;

    public GalleryContent(GalleryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke(Composer composerObj, Integer changed) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        GalleryActivity activity = this.activity;
        switch (kind) {
            case 0:
                Composer composer = (Composer) composerObj;
                int changedBits = ((Number) changed).intValue();
                // A value of 2 in the low two bits means nothing changed. With skipping allowed,
                // the previous output is kept.
                if ((changedBits & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1626582193, changedBits, -1, "com.example.paimalink.GalleryActivity.onCreate.<anonymous>.<anonymous> (GalleryActivity.kt:48)");
                    }
                    int stabilityBits = GalleryActivity.STABILITY_BITS;
                    activity.CloudGalleryHost(composer, 0);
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
                        ComposerKt.traceEventStart(-88880415, changedBits2, -1, "com.example.paimalink.GalleryActivity.onCreate.<anonymous> (GalleryActivity.kt:48)");
                    }
                    // The key equals case 0's trace key. rememberComposableLambda keeps one lambda
                    // across recompositions and updates its block to the new kind-0 instance.
                    DialogScaffold.a(false, (Function2) ComposableLambdaKt.rememberComposableLambda(-1626582193, true, new GalleryContent(activity, 0), composer2, 54), composer2, 384);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return unit;
        }
    }
}
