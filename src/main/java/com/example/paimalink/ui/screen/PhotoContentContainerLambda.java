/*
 * Chooses on each composition between a full-size image pager and the photo grid, based on a
 * Boolean argument, and draws the arguments for either screen from fields captured at
 * construction. invoke first works out whether that Boolean changed and skips the whole body when
 * Compose allows it. Otherwise it wraps the chosen screen in its own replace group, so switching
 * modes swaps one subtree for the other. Both screens share photoItems, columnCount and the
 * manager and scope fields. Only the grid branch reads selectedPhotoState.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import app.camera.cache.GridPhotoItem;
import app.camera.CameraBrand;
import app.camera.UsbCameraSession;
import app.transfer3.PhotoCacheManager;
import app.camera3.PhotoUploadManager;
import app.camera3.UploadQueueManager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.CoroutineScope;
import java.util.Map;
import java.util.Set;

/**
 * Implements Function3 taking the Boolean mode, the Composer and the changed-flags Int, in that
 * order.
 */
public final class PhotoContentContainerLambda implements Function3 {
    public final PagerState pagerState;
    public final List photoItems;
    public final String albumTitle;
    public final int columnCount;
    public final PhotoCacheManager photoSource;
    public final UsbCameraSession photoActions;
    public final PhotoUploadManager selectionState;
    public final UploadQueueManager uiState;
    public final CoroutineScope dateFormatter;
    public final CameraBrand gridConfig;
    public final Function3 onPhotoClick;
    public final Function1 onPhotoLongClick;
    public final List sections;
    public final Map headers;
    public final Set selectedIds;
    public final Set expandedIds;
    public final boolean hasMore;
    public final boolean isRefreshing;
    public final String emptyStateText;
    public final boolean showHeader;
    public final Function2 headerLambda;
    public final Function2 footerLambda;
    public final Function1 onSelectionChanged;
    public final int rowCount;
    public final int itemSpacing;
    public final boolean showBadge;
    public final boolean isSelectionMode;
    public final Function0 emptyStateLambda;
    public final LazyGridState gridState;
    /**
     * Holds the selected GridPhotoItem. It is read only when the grid branch composes, and its
     * value must be a GridPhotoItem or null for the cast to succeed.
     */
    public final State selectedPhotoState;

    /**
     * Stores every argument as given; nothing is checked for null here.
     */
    public PhotoContentContainerLambda(
            PagerState pagerState,
            List photoItems,
            String albumTitle,
            int columnCount,
            PhotoCacheManager photoSource,
            UsbCameraSession photoActions,
            PhotoUploadManager selectionState,
            UploadQueueManager uiState,
            CoroutineScope dateFormatter,
            CameraBrand gridConfig,
            Function3 onPhotoClick,
            Function1 onPhotoLongClick,
            List sections,
            Map headers,
            Set selectedIds,
            Set expandedIds,
            boolean hasMore,
            boolean isRefreshing,
            String emptyStateText,
            boolean showHeader,
            Function2 headerLambda,
            Function2 footerLambda,
            Function1 onSelectionChanged,
            int rowCount,
            int itemSpacing,
            boolean showBadge,
            boolean isSelectionMode,
            Function0 emptyStateLambda,
            LazyGridState gridState,
            State selectedPhotoState
    ) {
        this.pagerState = pagerState;
        this.photoItems = photoItems;
        this.albumTitle = albumTitle;
        this.columnCount = columnCount;
        this.photoSource = photoSource;
        this.photoActions = photoActions;
        this.selectionState = selectionState;
        this.uiState = uiState;
        this.dateFormatter = dateFormatter;
        this.gridConfig = gridConfig;
        this.onPhotoClick = onPhotoClick;
        this.onPhotoLongClick = onPhotoLongClick;
        this.sections = sections;
        this.headers = headers;
        this.selectedIds = selectedIds;
        this.expandedIds = expandedIds;
        this.hasMore = hasMore;
        this.isRefreshing = isRefreshing;
        this.emptyStateText = emptyStateText;
        this.showHeader = showHeader;
        this.headerLambda = headerLambda;
        this.footerLambda = footerLambda;
        this.onSelectionChanged = onSelectionChanged;
        this.rowCount = rowCount;
        this.itemSpacing = itemSpacing;
        this.showBadge = showBadge;
        this.isSelectionMode = isSelectionMode;
        this.emptyStateLambda = emptyStateLambda;
        this.gridState = gridState;
        this.selectedPhotoState = selectedPhotoState;
    }

    @Override
    public final Object invoke(Object showLargeImageArg, Object composerArg, Object changedArg) {
        boolean showLargeImage = (Boolean) showLargeImageArg;
        Composer composer = (Composer) composerArg;
        int changedFlags = ((Number) changedArg).intValue();
        // Bits 1 and 2 (mask 6) both clear mean the caller did not say whether the Boolean
        // changed. In that case the composer is asked: 4 records a new value and 2 records the
        // same value as last time.
        if ((changedFlags & 6) == 0) {
            changedFlags |= composer.changed(showLargeImage) ? 4 : 2;
        }
        // Skips only when bit 0 (force) is clear, bits 1 and 4 are set (flags & 0x13 equals 18)
        // and the composer is skipping. Example: a caller passing 0 with an unchanged Boolean ends
        // with 2, and 2 & 0x13 is 2, not 18, so the body runs. A caller passing 18 bypasses the
        // query above, 18 & 0x13 is 18, and the body is skipped if the composer allows.
        if ((changedFlags & 0x13) == 18 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Trace start and end are both inside this else, so a skipped pass emits no trace
            // events at all.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1860868486, changedFlags, -1,
                        "com.example.paimalink.ui.screen.PhotoContentContainer.<anonymous>.<anonymous>.<anonymous> (MainContentArea.kt:321)");
            }
            if (showLargeImage) {
                // The two branches use distinct group keys, so their slot-table contents stay
                // apart. Flipping showLargeImage therefore discards one screen's remembered state
                // rather than matching it against the other's.
                composer.startReplaceGroup(885141023);
                // The trailing zero flag words tell LargeImageScreen nothing is known about its
                // arguments, so it compares each one itself.
                LargeImageScreenKt.LargeImageScreen(pagerState,
                        photoItems,
                        albumTitle,
                        columnCount,
                        photoSource,
                        photoActions,
                        selectionState,
                        uiState,
                        dateFormatter,
                        gridConfig,
                        onPhotoClick,
                        onPhotoLongClick,
                        composer,
                        0,
                        0);
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(885947240);
                // Reading the State here, during composition, subscribes this scope to it, so a
                // new selection recomposes this block.
                GridPhotoItem selectedPhoto = (GridPhotoItem) selectedPhotoState.getValue();
                // albumTitle, pagerState, gridConfig and both photo click callbacks belong to the
                // pager call only and are not passed here. The three zero flag words leave change
                // detection to PhotoGridScreen, as in the pager branch.
                PhotoGridScreenKt.PhotoGridScreen(sections,
                        headers,
                        selectedIds,
                        expandedIds,
                        photoItems,
                        hasMore,
                        isRefreshing,
                        emptyStateText,
                        columnCount,
                        showHeader,
                        photoSource,
                        photoActions,
                        selectionState,
                        uiState,
                        dateFormatter,
                        headerLambda,
                        footerLambda,
                        onSelectionChanged,
                        rowCount,
                        itemSpacing,
                        selectedPhoto,
                        showBadge,
                        isSelectionMode,
                        emptyStateLambda,
                        gridState,
                        composer,
                        0,
                        0,
                        0);
                composer.endReplaceGroup();
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
