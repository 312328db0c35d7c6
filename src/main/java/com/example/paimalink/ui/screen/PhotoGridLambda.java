/*
 * Captures the arguments of one LargeImageInfoOverlay call and the caller's changed-flag word, and
 * replays that call whenever it is invoked with a Composer. Before each call the stored word gets
 * bit 0 set, which Compose treats as a forced call, and is passed through updateChangedFlags.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera.cache.GridPhotoItem;
import app.camera.UsbCameraSession;
import app.transfer3.PhotoCacheManager;

public final class PhotoGridLambda implements kotlin.jvm.functions.Function2 {
    public final GridPhotoItem photoRef;
    public final int columnCount;
    public final int rowCount;
    public final String title;
    public final PhotoCacheManager source;
    public final UsbCameraSession actions;
    public final kotlinx.coroutines.CoroutineScope formatter;
    public final boolean showBadge;
    public final boolean selected;
    /**
     * Kept raw and adjusted on every invoke, so repeated invocations all start from the same
     * value.
     */
    public final int changedFlags;

    public PhotoGridLambda(
            GridPhotoItem photoRef,
            int columnCount,
            int rowCount,
            String title,
            PhotoCacheManager source,
            UsbCameraSession actions,
            kotlinx.coroutines.CoroutineScope formatter,
            boolean showBadge,
            boolean selected,
            int changedFlags) {
        this.photoRef = photoRef;
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        this.title = title;
        this.source = source;
        this.actions = actions;
        this.formatter = formatter;
        this.showBadge = showBadge;
        this.selected = selected;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        Composer composer = (Composer) composerArg;
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        // Arguments follow field declaration order, so a new overlay parameter needs a matching
        // field, constructor slot and position here.
        LargeImageScreenKt.LargeImageInfoOverlay(photoRef, columnCount, rowCount, title, source, actions, formatter, showBadge, selected, composer, updatedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
