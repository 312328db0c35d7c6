/*
 * Restart lambda that runs NumberKeyboardPanelHost again with seventeen captured arguments and two
 * change-flag words when Compose recomposes that scope. It has no logic of its own: every field
 * goes straight into the call in constructor order, so adding a host parameter means adding a
 * field here and keeping that order.
 */
package app.transfer3;

import android.content.Context;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera.UsbCameraSession;
import app.camera3.UploadQueueManager;
import transfer.TransferViewModel;

import java.util.List;

public final class ScreenRecomposer implements kotlin.jvm.functions.Function2 {
    public final camera.NumberSearchReference content;
    public final TransferViewModel config;
    public final String title;
    public final boolean enabled;
    public final boolean visible;
    public final boolean expanded;
    public final int index;
    public final List items;
    public final PagerState pagerState;
    public final UploadQueueManager navigator;
    public final PhotoCacheManager viewModel;
    public final UsbCameraSession colors;
    public final Context context;
    public final kotlinx.coroutines.CoroutineScope callback;
    public final kotlin.jvm.functions.Function0 onPageChange;
    public final screens.PhotoUpdateCallback footer;
    public final transfer.TransferInvoker onDismiss;
    /**
     * Both flag words come from the original call; they are stored raw and normalized only when
     * the lambda runs.
     */
    public final int changedFlags;
    public final int changedFlagsAlt;

    public ScreenRecomposer(camera.NumberSearchReference content, TransferViewModel config, String title, boolean enabled, boolean visible, boolean expanded, int index, List items, PagerState pagerState, UploadQueueManager navigator, PhotoCacheManager viewModel, UsbCameraSession colors, Context context, kotlinx.coroutines.CoroutineScope callback, kotlin.jvm.functions.Function0 onPageChange, screens.PhotoUpdateCallback footer, transfer.TransferInvoker onDismiss, int changedFlags, int changedFlagsAlt) {
        this.content = content;
        this.config = config;
        this.title = title;
        this.enabled = enabled;
        this.visible = visible;
        this.expanded = expanded;
        this.index = index;
        this.items = items;
        this.pagerState = pagerState;
        this.navigator = navigator;
        this.viewModel = viewModel;
        this.colors = colors;
        this.context = context;
        this.callback = callback;
        this.onPageChange = onPageChange;
        this.footer = footer;
        this.onDismiss = onDismiss;
        this.changedFlags = changedFlags;
        this.changedFlagsAlt = changedFlagsAlt;
    }

    @Override
    public final Object invoke(Object composerObj, Object changed) {
        Composer composer = (Composer) composerObj;
        ((Integer) changed).intValue();
        // Only the first flag word gets the low bit set before normalization, which marks a forced
        // recomposition; the second word is normalized unchanged.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        int updateChangedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changedFlagsAlt);
        TransferScreenKtKt.NumberKeyboardPanelHost(content, config, title, enabled, visible, expanded, index, items, pagerState, navigator, viewModel, colors, context, callback, onPageChange, footer, onDismiss, composer, updateChangedFlags, updateChangedFlags1);
        return kotlin.Unit.INSTANCE;
    }
}
