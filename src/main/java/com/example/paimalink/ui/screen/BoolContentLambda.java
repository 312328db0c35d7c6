/*
 * Replays one of two composables with a boolean, one extra argument and the caller's changed bits.
 * Kind 0 shows the photo-grid empty state with arg as its String; any other kind calls
 * DialogScaffold.show. The second invoke argument is ignored.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import components.DialogScaffold;

public final class BoolContentLambda implements kotlin.jvm.functions.Function2 {
    public final boolean enabled;
    public final Object arg;
    public final int changedFlags;
    // Selects which composable this lambda invokes
    public final int kind;

    /**
     * Parameter order differs from the fields: flags first, then the boolean, then kind, then arg.
     */
    public BoolContentLambda(int i, boolean bl, int i2, Object obj) {
        this.kind = i2;
        this.enabled = bl;
        this.arg = obj;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                PhotoGridScreenKt.EmptyStateView(this.enabled, (String) this.arg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            // Any kind but 0 runs DialogScaffold, and arg must then be a kotlin.jvm.functions.Function2.
            default:
                DialogScaffold.show(this.enabled, (kotlin.jvm.functions.Function2) this.arg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
        }
    }
}
