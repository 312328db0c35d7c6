/*
 * Re-invokes a do-not-print badge composable for a box scope. Kind 0 calls the large-image variant
 * and any other kind calls the photo-grid variant. Both get the stored scope, the visible flag and
 * a changed mask derived from the stored flags.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BoxContentLambda implements Function2 {
    /**
     * 0 selects the large-image badge and every other value selects the grid badge.
     */
    public final int kind;
    public final BoxScope scope;
    public final boolean visible;
    public final int flags;

    public BoxContentLambda(BoxScope boxScope, boolean z, int i, int kind) {
        this.kind = kind;
        this.scope = boxScope;
        this.visible = z;
        this.flags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        switch (kind) {
            case 0:
                // Bit 0 is set before updateChangedFlags, so flags 4 becomes 5 first. The int
                // argument passed in is unboxed but otherwise ignored.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                LargeImageScreenKt.DoNotPrintBadgeLarge(this.scope, this.visible, composer, updateChangedFlags);
                break;
            default:
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                PhotoGridScreenKt.DoNotPrintBadge(this.scope, this.visible, composer, updateChangedFlags2);
                break;
        }
        return Unit.INSTANCE;
    }
}
