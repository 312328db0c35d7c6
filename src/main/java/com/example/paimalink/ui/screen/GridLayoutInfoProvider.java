/*
 * Reads the state of a lazy grid on demand and returns one of two results, chosen by the mode
 * fixed at construction: the list of visible items or a GridScrollInfo summary.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo;
import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo;
import androidx.compose.foundation.lazy.grid.LazyGridState;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class GridLayoutInfoProvider implements Function0 {
    public final int mode;
    public final LazyGridState gridState;

    public GridLayoutInfoProvider(LazyGridState lazyGridState, int i) {
        this.mode = i;
        this.gridState = lazyGridState;
    }

    @Override
    public final Object invoke() {
        // mode 0 yields the visible items, any other mode a scroll snapshot of the grid
        switch (mode) {
            case 0: {
                return gridState.getLayoutInfo().getVisibleItemsInfo();
            }
            default: {
                LazyGridState lazyGridState = gridState;
                LazyGridLayoutInfo layoutInfo = lazyGridState.getLayoutInfo();
                // The first visible item may be absent, for example when the grid is empty. In
                // that case the index passed on is null rather than 0, while the total count and
                // both scroll flags are still read.
                LazyGridItemInfo first = (LazyGridItemInfo) CollectionsKt.firstOrNull(layoutInfo.getVisibleItemsInfo());
                return new GridScrollInfo(first != null ? Integer.valueOf(first.getIndex()) : null, layoutInfo.getTotalItemsCount(), lazyGridState.isScrollInProgress(), lazyGridState.getLastScrolledForward());
            }
        }
    }
}
