/*
 * A derived check on a LazyListState that reports whether scrolling has reached the tail of the
 * list. It reads the current layout info on every invoke. The variant only chooses between two
 * branches that compute the same result.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.LazyListItemInfo;
import androidx.compose.foundation.lazy.LazyListState;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

public final class ListNearEndCheck implements Function0 {
    public final int variant;

    public final LazyListState listState;

    public ListNearEndCheck(LazyListState lazyListState, int i) {
        super();
        this.variant = i;
        this.listState = lazyListState;
    }

    // True when the last visible item is within five items of the end of the list.
    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                {
                    LazyListItemInfo lastVisible = (LazyListItemInfo) CollectionsKt.lastOrNull(this.listState.getLayoutInfo().getVisibleItemsInfo());
                    // Example: with 20 items, a last visible index of 15 gives true (15 >= 15),
                    // and an index of 14 gives false. With no visible items the index falls back
                    // to 0, so an empty list reports true (0 >= -5).
                    return Boolean.valueOf((lastVisible != null ? lastVisible.getIndex() : 0) >= this.listState.getLayoutInfo().getTotalItemsCount() - 5);
                }
            default:
                {
                    LazyListItemInfo lastVisible = (LazyListItemInfo) CollectionsKt.lastOrNull(this.listState.getLayoutInfo().getVisibleItemsInfo());
                    return Boolean.valueOf((lastVisible != null ? lastVisible.getIndex() : 0) >= this.listState.getLayoutInfo().getTotalItemsCount() - 5);
                }
        }
    }
}
