/*
 * Derives values from a PagerState, with caseIndex choosing one of three results. Case 0 gives the
 * settled page with its photo key, case 1 tells whether the pager has come to rest on a target
 * page, and case 2 gives a key, version and scrolling triple for the current photo. The
 * photosState field holds a different type per case: a photo List, a target page Number, or a
 * single GridPhotoItem. The constructor used must therefore match the case.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.State;

import app.camera.cache.GridPhotoItem;
import app.camera.cache.PhotoIdentity;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.List;

/**
 * PagerState 派生值：稳定页、是否到达目标页、当前图片快照
 */
public final class PagerSnapshotAction implements Function0 {
    public final int caseIndex;
    public final PagerState pagerState;
    public final State photosState;

    public PagerSnapshotAction(PagerState pagerState, State photosState, int caseIndex) {
        this.caseIndex = caseIndex;
        this.pagerState = pagerState;
        this.photosState = photosState;
    }

    @Override
    public final Object invoke() {
        switch (this.caseIndex) {
            case 0: {
                int settledPage = this.pagerState.getSettledPage();
                List photos = (List) this.photosState.getValue();
                GridPhotoItem photo = (GridPhotoItem) CollectionsKt.getOrNull(photos, settledPage);
                SettledGalleryPage page = null;
                // Returns null while scrolling or when the settled index has no photo. getOrNull
                // turns an out-of-range index into null, so settled page 5 over a 3-item list
                // yields null rather than an exception.
                if (!this.pagerState.isScrollInProgress()) {
                    if (photo != null) {
                        GalleryPhotoVersion photoKey = ImportHelpers.toPhotoKey(photo);
                        page = new SettledGalleryPage(settledPage, photoKey);
                    }
                }
                return page;
            }
            case 1: {
                // True only once the pager has settled exactly on the target page and stopped
                // moving. Settled on 2 with target 2 but still scrolling gives false.
                return this.pagerState.getSettledPage() == ((Number) this.photosState.getValue()).intValue() && !this.pagerState.isScrollInProgress();
            }
            default: {
                GridPhotoItem item = (GridPhotoItem) this.photosState.getValue();
                // A null item gives a Triple of (null, null, scrolling) instead of failing,
                // because both the key and the content version stay null.
                String keyStr = item != null ? app.ui.IdentityKeyKt.getIdentityKey(item) : null;
                PhotoIdentity identity;
                Long contentVersion = null;
                if (item != null) {
                    identity = item.getIdentity();
                    if (identity != null) {
                        contentVersion = identity.getContentVersion();
                    }
                }
                // The scroll flag is boxed into the Triple, so a change in scrolling alone
                // produces an unequal snapshot even when the photo is unchanged.
                Object scrolling = this.pagerState.isScrollInProgress();
                return (Object) new Triple(keyStr, contentVersion, scrolling);
            }
        }
    }

    /**
     * 当前图片快照 — Triple(key, contentVersion, scrolling)
     */
    public PagerSnapshotAction(State photosState, PagerState pagerState) {
        this.caseIndex = 2;
        this.photosState = photosState;
        this.pagerState = pagerState;
    }
}
