package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import scaffold.DialogScaffold;

public final class BoolContentLambda implements v5.e {
    public final boolean enabled;
    public final Object arg;
    public final int changedFlags;
    // Selects which composable this lambda invokes
    public final int kind;

    /**
     * Argument order is flags, boolean, kind, object, unlike the sibling lambdas; the two ints are
     * easy to swap unnoticed.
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
                PhotoGridScreenKt.emptyStateView(this.enabled, (String) this.arg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return h5.p.a;
            // Any kind but 0 runs DialogScaffold, and arg must then be a v5.e.
            default:
                DialogScaffold.Scaffold(this.enabled, (v5.e) this.arg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return h5.p.a;
        }
    }
}
