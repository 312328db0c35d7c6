/*
 * Lets one Function2 class render either a server connection item or an image, depending on which
 * constructor built it. The constructor stores caseIndex, and invoke uses it to choose the target.
 * The casts in invoke depend on each constructor having filled payload and the three slots with
 * matching types.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.ContentScale;

import app.camera.cache.ItemListKt;
import app.camera.cache.ServerConnectionCache;
import image.ImageKt2;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import media.ImageSource;

public final class ImageComposable implements Function2 {
    /**
     * 0 means the ServerConnectionItem path; the image constructor sets 1, which falls to the
     * default branch.
     */
    public final int caseIndex;
    public final Object payload;
    /**
     * In case 0 the three slots are click callbacks; in case 1 they are the modifier, alignment
     * and content scale.
     */
    public final Object slot1;
    public final Object slot2;
    public final Object slot3;
    public final boolean visible;
    public final boolean enabled;
    public final int changedFlags;

    /**
     * Server connection item composable (case 0).
     */
    public ImageComposable(boolean visible, ServerConnectionCache payload, boolean enabled, Function0 slot1, Function0 slot2, Function0 slot3, int changedFlags) {
        this.caseIndex = 0;
        this.visible = visible;
        this.payload = payload;
        this.enabled = enabled;
        this.slot1 = slot1;
        this.slot2 = slot2;
        this.slot3 = slot3;
        this.changedFlags = changedFlags;
    }

    /**
     * Image composable (case 1).
     */
    public ImageComposable(ImageSource painter, Modifier modifier, Alignment alignment, ContentScale contentScale, boolean visible, boolean enabled, int changedFlags) {
        this.caseIndex = 1;
        this.payload = painter;
        this.slot1 = modifier;
        this.slot2 = alignment;
        this.slot3 = contentScale;
        this.visible = visible;
        this.enabled = enabled;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any caseIndex other than 0 takes the image path, so a wrong pairing would throw
        // ClassCastException at the casts.
        switch (this.caseIndex) {
            case 0: {
                ServerConnectionCache cacheInfo = (ServerConnectionCache) payload;
                Function0 onUploadClick = (Function0) slot1;
                Function0 onPrintClick = (Function0) slot2;
                Function0 onDownloadClick = (Function0) slot3;
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                // ORing in 1 sets the lowest changed bit, which makes the callee recompose instead
                // of skipping.
                ItemListKt.ServerConnectionItem(this.visible, cacheInfo, this.enabled, onUploadClick, onPrintClick, onDownloadClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                break;
            }
            default: {
                ImageSource painter = (ImageSource) payload;
                Modifier modifier = (Modifier) slot1;
                Alignment alignment = (Alignment) slot2;
                ContentScale contentScale = (ContentScale) slot3;
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                // Passes the stored visible and enabled flags in the last two boolean slots,
                // alongside the four values cast from the slots.
                ImageKt2.Image(painter, modifier, alignment, contentScale, this.visible, this.enabled, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
