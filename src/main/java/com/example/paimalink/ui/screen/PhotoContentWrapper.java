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

/**
 * Restart block for LargeImageScreen. When its scope is invalidated, it replays the captured
 * arguments with the flags from the original call.
 */
public final class PhotoContentWrapper implements v5.e {
    public final PagerState pagerState;
    public final List photoItems;
    public final String albumTitle;
    public final int columnCount;
    public final PhotoCacheManager photoSource;
    public final UsbCameraSession photoActions;
    public final PhotoUploadManager selectionState;
    public final UploadQueueManager uiState;
    public final f6.x dateFormatter;
    public final CameraBrand gridConfig;
    public final v5.g_2 onPhotoClick;
    public final v5.c_2 onPhotoLongClick;
    public final int changedFlags;
    /**
     * There are two flag words because LargeImageScreen has twelve parameters and each word holds
     * ten. The constructor's changedFlags2 is stored here.
     */
    public final int changedFlags1;

    public PhotoContentWrapper(
            PagerState pagerState,
            List photoItems,
            String albumTitle,
            int columnCount,
            PhotoCacheManager photoSource,
            UsbCameraSession photoActions,
            PhotoUploadManager selectionState,
            UploadQueueManager uiState,
            f6.x dateFormatter,
            CameraBrand gridConfig,
            v5.g_2 onPhotoClick,
            v5.c_2 onPhotoLongClick,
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
        // Only the first word gets OR 1, because the force bit lives in bit 0 of that word. The
        // second word holds only parameters eleven and twelve.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        int updatedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changedFlags1);
        LargeImageScreenKt.LargeImageScreen(pagerState, photoItems, albumTitle, columnCount, photoSource, photoActions, selectionState, uiState, dateFormatter, gridConfig, onPhotoClick, onPhotoLongClick, composer, updatedFlags, updatedFlags1);
        return h5.p.a;
    }
}
