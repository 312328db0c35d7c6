/*
 * Replays an upload-state badge composable when Compose restarts its scope. The caller's box
 * scope, label, count, style and original change flags are stored here. When Compose calls invoke
 * with a fresh Composer, those values go back into either the thumbnail badge or the large badge,
 * chosen by variant.
 */
package app.ui.transfer;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera3.UploadQueueManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BoxContentAdapter implements Function2 {
    // Selects which badge composable is re-invoked on recomposition.
    public final int variant;

    public final BoxScope boxScope;
    public final String label;
    public final Integer count;
    public final UploadQueueManager style;
    /**
     * The caller's original $changed bits, kept so the replayed call can be marked as a forced
     * recomposition.
     */
    public final int flags;

    public BoxContentAdapter(BoxScope boxScope, String label, Integer count, UploadQueueManager style, int flags, int variant) {
        this.variant = variant;
        this.boxScope = boxScope;
        this.label = label;
        this.count = count;
        this.style = style;
        this.flags = flags;
    }

@Override
public final Object invoke(Object arg0, Object arg1) {
    // Variants 0 and 1 both draw the thumbnail badge; 2 and every other value, such as 7, fall
    // through to the large badge.
    switch (this.variant) {
            case 0:
                Composer it = (Composer) arg0;
                // OR-ing 1 sets the low bit that Compose reads as a forced recomposition, so the
                // badge runs its body instead of skipping on unchanged arguments. The second
                // invoke argument is not used.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                UploadStateBadgeKt.UploadStateBadgeThumb(boxScope, label, count, style, it, updateChangedFlags);
                return Unit.INSTANCE;
            case 1:
                Composer it2 = (Composer) arg0;
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                UploadStateBadgeKt.UploadStateBadgeThumb(boxScope, label, count, style, it2, updateChangedFlags2);
                return Unit.INSTANCE;
            case 2:
                Composer it3 = (Composer) arg0;
                int updateChangedFlags3 = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                UploadStateBadgeKt.UploadStateBadgeLarge(boxScope, label, count, style, it3, updateChangedFlags3);
                return Unit.INSTANCE;
            default:
                Composer it4 = (Composer) arg0;
                int updateChangedFlags4 = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                UploadStateBadgeKt.UploadStateBadgeLarge(boxScope, label, count, style, it4, updateChangedFlags4);
                return Unit.INSTANCE;
        }
    }
}
