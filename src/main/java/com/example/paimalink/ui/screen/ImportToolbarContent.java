/*
 * Holds the arguments of PhotoGridItem for one grid cell and replays that call with a given
 * Composer. It forces the first mask bit and passes 0 as the final int argument.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ImportToolbarContent implements Function2 {
    public final PhotoGridItemWithBitmap model;
    public final boolean selected;
    public final int index;
    public final boolean enabledFlag;
    public final boolean loading;
    public final Modifier modifier;
    public final int changedFlags;

    public ImportToolbarContent(PhotoGridItemWithBitmap photoGridItemWithBitmap, boolean z, int i, boolean z2, boolean z3, Modifier modifier, int i2) {
        this.model = photoGridItemWithBitmap;
        this.selected = z;
        this.index = i;
        this.enabledFlag = z2;
        this.loading = z3;
        this.modifier = modifier;
        this.changedFlags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer $composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // Setting bit zero first marks the replayed call as forced before updateChangedFlags
        // adjusts the mask; for example, 6 becomes 7.
        int $changed = this.changedFlags | 1;
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags($changed);
        // The trailing 0 is a fixed literal, not a stored field.
        MTPImportScreenKt.PhotoGridItem(model, selected, index, enabledFlag, loading, modifier, $composer, updateChangedFlags, 0);
        return Unit.INSTANCE;
    }
}
