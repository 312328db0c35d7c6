/*
 * Runs a guarded action when a photo is clicked. If every check passes, it records the key in the
 * shared selectedKeys list and launches a MarkPageCoroutine in the captured scope. The constructor
 * stores every value it is given, and invoke hands most of them on to that coroutine. selectedKeys
 * and key go to the coroutine as well, so the list is shared between the click handler and the job
 * it starts.
 */
package app.ui.transfer;

import android.content.Context;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.snapshots.SnapshotStateList;

import app.camera.cache.CurrentPhoto;
import app.camera.cache.GridPhotoItem;
import app.transfer3.PhotoCacheManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class AddPageAction implements Function0 {
    public final GridPhotoItem item;
    public final CurrentPhoto viewState;
    public final boolean busy;
    public final String key;
    /**
     * Snapshot list of keys already dispatched; a key already in it makes invoke do nothing, which
     * stops a second launch for the same key.
     */
    public final SnapshotStateList selectedKeys;
    /**
     * Holder whose value is read once per invoke; the holder itself is also handed to the
     * coroutine.
     */
    public final LongValueHolder pageConfig;
    public final CoroutineScope scope;
    public final State loading;
    public final State pending;
    public final PagerState pagerState;
    public final State visible;
    public final State expanded;
    public final State progress;
    public final Context context;
    public final KeyboardPanelMode navigator;
    public final boolean dismissible;
    public final boolean forceRefresh;
    public final PhotoCacheManager snackbarState;

    public AddPageAction(GridPhotoItem item, CurrentPhoto viewState, boolean busy, String key, SnapshotStateList selectedKeys, LongValueHolder pageConfig, CoroutineScope scope, State loading, State pending, PagerState pagerState, State visible, State expanded, State progress, Context context, KeyboardPanelMode navigator, boolean dismissible, boolean forceRefresh, PhotoCacheManager snackbarState) {
        this.item = item;
        this.viewState = viewState;
        this.busy = busy;
        this.key = key;
        this.selectedKeys = selectedKeys;
        this.pageConfig = pageConfig;
        this.scope = scope;
        this.loading = loading;
        this.pending = pending;
        this.pagerState = pagerState;
        this.visible = visible;
        this.expanded = expanded;
        this.progress = progress;
        this.context = context;
        this.navigator = navigator;
        this.dismissible = dismissible;
        this.forceRefresh = forceRefresh;
        this.snackbarState = snackbarState;
    }

    @Override
    public final Object invoke() {
        // All six conditions must hold: item and viewState are non-null, isCurrentPhotoSelected
        // agrees, busy is false, key is non-null and key is not yet in selectedKeys. If any one
        // fails, nothing is added and nothing is launched.
        if (this.item != null && this.viewState != null && KeyboardComponents.isCurrentPhotoSelected(this.loading, this.pending, this.pagerState, this.visible, this.expanded, this.viewState) && !this.busy && this.key != null && !this.selectedKeys.contains(this.key)) {
            // Inverts getDoNotPrint, so an item with doNotPrint false gives isShootMode true.
            boolean isShootMode = !this.item.getDoNotPrint();
            // Snapshots the value at click time, so the coroutine gets this number even if the
            // holder changes before the job runs.
            long pageValue = this.pageConfig.value;
            // Mark the key as handled before launching
            this.selectedKeys.add(this.key);
            MarkPageCoroutine printTask = new MarkPageCoroutine(this.item, this.progress, isShootMode, this.context, this.navigator, this.dismissible, this.forceRefresh, this.pageConfig, pageValue, this.viewState, this.pagerState, this.selectedKeys, this.key, this.snackbarState, this.loading, this.pending, this.visible, this.expanded);
            // Launch the print job in the given scope
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, printTask);
        }
        // Returns Unit whether or not a job was launched, so the caller cannot tell which
        // happened.
        return Unit.INSTANCE;
    }
}
