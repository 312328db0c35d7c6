/*
 * Runs a guarded callback that, when isCurrentPhotoSelected agrees, launches a PendingPhotoCheck
 * coroutine in the captured scope. The check receives the page value read at call time, the value
 * holder itself, the repository, the context, the dialog flag and the last-click state. It also
 * receives the same five selection states that were used for the guard.
 */
package app.ui.transfer;

import android.content.Context;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import app.camera.cache.CurrentPhoto;
import app.camera3.UploadQueueManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class ClearCacheAction implements Function0 {
    public final CurrentPhoto viewState;
    public final LongValueHolder pageConfig;
    public final CoroutineScope scope;
    public final State loading;
    public final State refreshing;
    public final PagerState pagerState;
    public final State selectedPage;
    public final State itemCount;
    public final UploadQueueManager repository;
    public final Context context;
    /**
     * Mutable state that is passed to the check, which can read or update the last-click time.
     */
    public final MutableLongState lastClickTime;
    /**
     * Mutable state passed to the check; the action itself never reads or writes it.
     */
    public final MutableState showDialog;

    public ClearCacheAction(CurrentPhoto viewState, LongValueHolder pageConfig, CoroutineScope scope, State loading, State refreshing, PagerState pagerState, State selectedPage, State itemCount, UploadQueueManager repository, Context context, MutableLongState lastClickTime, MutableState showDialog) {
        this.viewState = viewState;
        this.pageConfig = pageConfig;
        this.scope = scope;
        this.loading = loading;
        this.refreshing = refreshing;
        this.pagerState = pagerState;
        this.selectedPage = selectedPage;
        this.itemCount = itemCount;
        this.repository = repository;
        this.context = context;
        this.lastClickTime = lastClickTime;
        this.showDialog = showDialog;
    }

    @Override
    public final Object invoke() {
        // The fields are copied into locals so that the guard and the check's constructor receive
        // the very same references.
        State capturedVersion = this.loading;
        State capturedVersion2 = this.refreshing;
        PagerState pagerState2 = this.pagerState;
        State pageCount = this.selectedPage;
        State pageCount2 = this.itemCount;
        CurrentPhoto currentPhoto = this.viewState;
        // When this returns false the call has no effect and no coroutine is started.
        if (KeyboardComponents.isCurrentPhotoSelected(capturedVersion, capturedVersion2, pagerState2, pageCount, pageCount2, currentPhoto)) {
            // The value of pageConfig is read here, once per invoke, and passed next to the
            // holder; the first argument is 0 and three other slots are null.
            PendingPhotoCheck pendingCheck = new PendingPhotoCheck(0, this.pageConfig.value, null, capturedVersion, capturedVersion2, this.showDialog, pageCount, this.pageConfig, this.repository, this.context, pageCount2, pagerState2, this.lastClickTime, null, null, currentPhoto);
            // Launch the check in the given scope
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, pendingCheck);
        }
        // Returns Unit in both branches.
        return Unit.INSTANCE;
    }
}
