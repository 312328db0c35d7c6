/*
 * Holds the arguments of one LargeImageScreen call plus the caller's two changed-flag words, and
 * replays that call on invoke against the Composer it receives. The fields follow
 * LargeImageScreen's parameter order, so they pass straight through in the same sequence. Each
 * replay reads the stored flag words afresh and never modifies the fields.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera.CameraBrand;
import app.camera.UsbCameraSession;
import app.transfer3.PhotoCacheManager;
import app.camera3.PhotoUploadManager;
import app.camera3.UploadQueueManager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.CoroutineScope;

public final class PhotoContentWrapper implements Function2 {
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
    /**
     * First flag word. invoke sets its bit 0 before the replay, which Compose treats as forcing
     * the call rather than letting it skip.
     */
    public final int changedFlags;
    /**
     * Second flag word. It is normalized by updateChangedFlags but gets no force bit, because that
     * bit is set only on the first word.
     */
    public final int changedFlags1;

    /**
     * The parameter changedFlags2 is stored in the field changedFlags1.
     */
    public PhotoContentWrapper(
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
            int changedFlags,
            int changedFlags2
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
        this.changedFlags = changedFlags;
        this.changedFlags1 = changedFlags2;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        Composer composer = (Composer) composerArg;
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        int updatedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changedFlags1);
        // Adding a parameter to LargeImageScreen means updating the fields, the constructor and
        // this call together, since all three follow the same order.
        LargeImageScreenKt.LargeImageScreen(pagerState, photoItems, albumTitle, columnCount, photoSource, photoActions, selectionState, uiState, dateFormatter, gridConfig, onPhotoClick, onPhotoLongClick, composer, updatedFlags, updatedFlags1);
        return Unit.INSTANCE;
    }
}
