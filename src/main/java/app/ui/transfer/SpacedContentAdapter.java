/*
 * Restart lambda for the transfer ring composable. It stores the transfer state, two padding
 * values and the caller's flags, and replays the ring with the Composer it is given.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera3.PhotoTransferState;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SpacedContentAdapter implements Function2 {
    public final int variant;

    public final PhotoTransferState content;
    public final float horizontalPadding;
    public final float verticalPadding;
    public final int flags;

    public SpacedContentAdapter(PhotoTransferState content, float horizontalPadding, float verticalPadding, int flags, int variant) {
        this.variant = variant;
        this.content = content;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.flags = flags;
    }

@Override
public final Object invoke(Object arg0, Object arg1) {
    // Both branches make the identical call, so variant 1 and every other value, such as 0, draw
    // the same ring; listing the default label first does not change which case matches.
    switch (this.variant) {
            default:
                Composer it = (Composer) arg0;
                // OR-ing 1 forces the ring to run its body rather than skip.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                UploadStateBadgeKt.TransferRing(content, horizontalPadding, verticalPadding, it, updateChangedFlags);
                return Unit.INSTANCE;
            case 1:
                Composer it2 = (Composer) arg0;
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                UploadStateBadgeKt.TransferRing(content, horizontalPadding, verticalPadding, it2, updateChangedFlags2);
                return Unit.INSTANCE;
        }
    }
}
