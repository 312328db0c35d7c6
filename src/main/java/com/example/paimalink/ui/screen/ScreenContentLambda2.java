/*
 * Captures every argument of one PhotoGridContent call together with the caller's three
 * changed-flag words, and replays that call on invoke against the given Composer. The fields are
 * declared, assigned and passed in PhotoGridContent's parameter order, so the constructor, the
 * fields and the call must change together. Only the first flag word gains bit 0, the Compose
 * force marker. The other two words are normalized without it, and the fields themselves are never
 * modified.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera.cache.GridPhotoItem;
import app.camera.UsbCameraSession;
import app.transfer3.PhotoCacheManager;
import app.camera3.UploadQueueManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScreenContentLambda2 implements kotlin.jvm.functions.Function2 {
    public final List sections;
    public final Map headers;
    public final Set selectedIds;
    public final Set expandedIds;
    public final List photoList;
    public final Map photoGroups;
    public final UploadQueueManager uiState;
    public final boolean showHeader;
    public final PhotoCacheManager photoCache;
    public final UsbCameraSession usbSession;
    public final kotlinx.coroutines.CoroutineScope scope;
    public final kotlin.jvm.functions.Function2 headerLambda;
    public final kotlin.jvm.functions.Function2 emptyStateLambda;
    public final kotlin.jvm.functions.Function1 onSelectionChanged;
    public final int columnCount;
    public final int rowCount;
    public final GridPhotoItem selectedPhoto;
    public final boolean showBadge;
    public final boolean isSelectionMode;
    public final boolean hasMore;
    public final kotlin.jvm.functions.Function0 headerItemLambda;
    public final LazyGridState gridState;
    /**
     * The three flag words are kept raw and normalized on each invoke, not at construction.
     */
    public final int changedFlags;
    public final int changedFlags1;
    public final int changedFlags2;

    /**
     * No argument is validated; nulls are stored and reach PhotoGridContent as they are.
     */
    public ScreenContentLambda2(
            List sections,
            Map headers,
            Set selectedIds,
            Set expandedIds,
            List photoList,
            Map photoGroups,
            UploadQueueManager uiState,
            boolean showHeader,
            PhotoCacheManager photoCache,
            UsbCameraSession usbSession,
            kotlinx.coroutines.CoroutineScope scope,
            kotlin.jvm.functions.Function2 headerLambda,
            kotlin.jvm.functions.Function2 emptyStateLambda,
            kotlin.jvm.functions.Function1 onSelectionChanged,
            int columnCount,
            int rowCount,
            GridPhotoItem selectedPhoto,
            boolean showBadge,
            boolean isSelectionMode,
            boolean hasMore,
            kotlin.jvm.functions.Function0 headerItemLambda,
            LazyGridState gridState,
            int changedFlags,
            int changedFlags1,
            int changedFlags2) {
        this.sections = sections;
        this.headers = headers;
        this.selectedIds = selectedIds;
        this.expandedIds = expandedIds;
        this.photoList = photoList;
        this.photoGroups = photoGroups;
        this.uiState = uiState;
        this.showHeader = showHeader;
        this.photoCache = photoCache;
        this.usbSession = usbSession;
        this.scope = scope;
        this.headerLambda = headerLambda;
        this.emptyStateLambda = emptyStateLambda;
        this.onSelectionChanged = onSelectionChanged;
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        this.selectedPhoto = selectedPhoto;
        this.showBadge = showBadge;
        this.isSelectionMode = isSelectionMode;
        this.hasMore = hasMore;
        this.headerItemLambda = headerItemLambda;
        this.gridState = gridState;
        this.changedFlags = changedFlags;
        this.changedFlags1 = changedFlags1;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        Composer composer = (Composer) composerArg;
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        int updatedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changedFlags1);
        int updatedFlags2 = RecomposeScopeImplKt.updateChangedFlags(changedFlags2);
        // photoGroups and uiState sit between photoList and showHeader here, unlike the
        // PhotoGridScreen call in PhotoContentContainerLambda, so the two grid functions' argument
        // lists cannot be swapped for one another.
        PhotoGridScreenKt.PhotoGridContent(sections, headers, selectedIds, expandedIds, photoList, photoGroups, uiState,
                showHeader, photoCache, usbSession, scope, headerLambda, emptyStateLambda, onSelectionChanged,
                columnCount, rowCount, selectedPhoto, showBadge, isSelectionMode, hasMore, headerItemLambda, gridState,
                composer, updatedFlags, updatedFlags1, updatedFlags2);
        return kotlin.Unit.INSTANCE;
    }
}
