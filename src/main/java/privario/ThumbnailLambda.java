/*
 * Captures one FrameThumbnail call, with its index, bitmap, selection flag, click action and
 * caller flags, so it can be run again when its scope is invalidated.
 */
package privario;

import android.graphics.Bitmap;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

public final class ThumbnailLambda implements Function2 {
    public final Function0 action;
    public final boolean selected;
    public final Bitmap bitmap;
    public final int index;
    public final int changed;

    /**
     * The constructor takes the index first and the flags last, mirroring the order of
     * FrameThumbnail's arguments.
     */
    public ThumbnailLambda(int i, Bitmap bitmap, boolean z, Function0 action, int i2) {
        this.index = i;
        this.bitmap = bitmap;
        this.selected = z;
        this.action = action;
        this.changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The caller's flags get the force bit so the rerun is not skipped; the flags argument
        // passed to invoke is ignored.
        ShootingScreenKt.FrameThumbnail(this.index, this.bitmap, this.selected, this.action, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        return Unit.INSTANCE;
    }
}
