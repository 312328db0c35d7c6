/*
 * Captures all twenty-five arguments of PhotoGridScreen plus three changed-flag words, and replays
 * that call on invoke with the supplied Composer. Only the first word gets bit 0 set before
 * updateChangedFlags; the second and third pass through updateChangedFlags unchanged. Compose
 * spreads the changed bits of a long parameter list across several ints. There is no kind switch:
 * every instance calls the same composable.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.camera.UsbCameraSession;
import app.camera3.PhotoUploadManager;
import app.camera3.UploadQueueManager;
import app.camera.cache.GridPhotoItem;
import app.transfer3.PhotoCacheManager;

public final class ScreenStateLambda implements kotlin.jvm.functions.Function2 {
    public final List items;
    public final Map groups;
    public final Set selected;
    public final Set expanded;
    public final List entries;
    public final boolean loading;
    public final boolean enabled;
    public final String query;
    public final int count;
    public final boolean checked;
    /**
     * Field names do not follow the types: settings holds a PhotoCacheManager, viewModel a
     * UsbCameraSession, repository a PhotoUploadManager, provider an UploadQueueManager, theme a
     * GridPhotoItem and host a CoroutineScope.
     */
    public final PhotoCacheManager settings;
    public final UsbCameraSession viewModel;
    public final PhotoUploadManager repository;
    public final UploadQueueManager provider;
    public final kotlinx.coroutines.CoroutineScope host;
    public final kotlin.jvm.functions.Function2 onSelect;
    public final kotlin.jvm.functions.Function2 onLongPress;
    public final kotlin.jvm.functions.Function1 onMore;
    public final int columns;
    public final int spacing;
    public final GridPhotoItem theme;
    public final boolean hasHeader;
    public final boolean dark;
    public final kotlin.jvm.functions.Function0 onBack;
    public final LazyGridState gridState;
    /**
     * These are the three $changed words from the caller; on replay only the first carries the
     * forced-recomposition bit.
     */
    public final int changedFlags;
    public final int changedFlags2;
    public final int changedFlags3;

    /**
     * Parameters are stored one-to-one in declaration order, which is also the order invoke passes
     * them. Adding a parameter means updating the constructor, the fields and the call together.
     */
    public ScreenStateLambda(List items, Map groups, Set selected, Set expanded, List entries, boolean loading, boolean enabled, String query, int count, boolean checked, PhotoCacheManager settings, UsbCameraSession viewModel, PhotoUploadManager repository, UploadQueueManager provider, kotlinx.coroutines.CoroutineScope host, kotlin.jvm.functions.Function2 onSelect, kotlin.jvm.functions.Function2 onLongPress, kotlin.jvm.functions.Function1 onMore, int columns, int spacing, GridPhotoItem theme, boolean hasHeader, boolean dark, kotlin.jvm.functions.Function0 onBack, LazyGridState gridState, int changedFlags, int changedFlags2, int changedFlags3) {
        this.items = items;
        this.groups = groups;
        this.selected = selected;
        this.expanded = expanded;
        this.entries = entries;
        this.loading = loading;
        this.enabled = enabled;
        this.query = query;
        this.count = count;
        this.checked = checked;
        this.settings = settings;
        this.viewModel = viewModel;
        this.repository = repository;
        this.provider = provider;
        this.host = host;
        this.onSelect = onSelect;
        this.onLongPress = onLongPress;
        this.onMore = onMore;
        this.columns = columns;
        this.spacing = spacing;
        this.theme = theme;
        this.hasHeader = hasHeader;
        this.dark = dark;
        this.onBack = onBack;
        this.gridState = gridState;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
        this.changedFlags3 = changedFlags3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj2 is ignored. Every argument comes from the references captured at construction, not
        // from anything supplied at invoke time.
        PhotoGridScreenKt.PhotoGridScreen(this.items, this.groups, this.selected, this.expanded, this.entries, this.loading, this.enabled, this.query, this.count, this.checked, this.settings, this.viewModel, this.repository, this.provider, this.host, this.onSelect, this.onLongPress, this.onMore, this.columns, this.spacing, this.theme, this.hasHeader, this.dark, this.onBack, this.gridState, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), RecomposeScopeImplKt.updateChangedFlags(this.changedFlags2), RecomposeScopeImplKt.updateChangedFlags(this.changedFlags3));
        return kotlin.Unit.INSTANCE;
    }
}
