/*
 * Captures the twenty-one arguments of NumberKeyboardPanel, plus three changed-flag words, and
 * replays the call each time the composer invokes this restart lambda. The photo state, pager,
 * repository, context, coroutine scope and callbacks are all held by reference. A recomposition
 * therefore works on the same shared objects as the first composition.
 */
package app.ui.transfer;

import android.content.Context;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import app.camera.UsbCameraSession;
import app.camera.cache.CurrentPhoto;
import app.camera.cache.GridPhotoItem;
import app.camera.cache.PhotoSyncState;
import app.camera3.UploadQueueManager;
import app.transfer3.PhotoCacheManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ScreenComposable implements Function2 {
    public final CurrentPhoto viewState;
    public final GridPhotoItem item;
    public final PhotoSyncState action;
    public final String key;
    public final boolean selected;
    public final boolean expanded;
    public final boolean enabled;
    public final int position;
    /**
     * The list is held by reference; a change to it shows up on the next replay.
     */
    public final List items;
    public final PagerState pagerState;
    public final UploadQueueManager repository;
    public final PhotoCacheManager snackbarState;
    public final UsbCameraSession dialogState;
    public final Context context;
    /**
     * The panel receives this same scope, so any work it launches follows the scope's lifetime.
     */
    public final CoroutineScope scope;
    public final Function0 onBack;
    public final Function2 content;
    public final Function0 onRefresh;
    public final KeyboardPanelMode navigator;
    public final Function2 topBar;
    public final Function0 onOpen;
    /**
     * Three flag words are needed because the panel has more parameters than one word can
     * describe.
     */
    public final int changedFlags;
    public final int changedFlags2;
    public final int changedFlags3;

    /**
     * The argument order must match the order of the panel's parameters, because invoke passes
     * them on position by position.
     */
    public ScreenComposable(CurrentPhoto viewState, GridPhotoItem item, PhotoSyncState action, String key, boolean selected, boolean expanded, boolean enabled, int position, List items, PagerState pagerState, UploadQueueManager repository, PhotoCacheManager snackbarState, UsbCameraSession dialogState, Context context, CoroutineScope scope, Function0 onBack, Function2 content, Function0 onRefresh, KeyboardPanelMode navigator, Function2 topBar, Function0 onOpen, int changedFlags, int changedFlags2, int changedFlags3) {
        this.viewState = viewState;
        this.item = item;
        this.action = action;
        this.key = key;
        this.selected = selected;
        this.expanded = expanded;
        this.enabled = enabled;
        this.position = position;
        this.items = items;
        this.pagerState = pagerState;
        this.repository = repository;
        this.snackbarState = snackbarState;
        this.dialogState = dialogState;
        this.context = context;
        this.scope = scope;
        this.onBack = onBack;
        this.content = content;
        this.onRefresh = onRefresh;
        this.navigator = navigator;
        this.topBar = topBar;
        this.onOpen = onOpen;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
        this.changedFlags3 = changedFlags3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // Only the first flag word gets the forced bit; the other two pass through
        // updateChangedFlags unchanged.
        KeyboardComponents.NumberKeyboardPanel(this.viewState, this.item, this.action, this.key, this.selected, this.expanded, this.enabled, this.position, this.items, this.pagerState, this.repository, this.snackbarState, this.dialogState, this.context, this.scope, this.onBack, this.content, this.onRefresh, this.navigator, this.topBar, this.onOpen, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), RecomposeScopeImplKt.updateChangedFlags(this.changedFlags2), RecomposeScopeImplKt.updateChangedFlags(this.changedFlags3));
        return Unit.INSTANCE;
    }
}
