/*
 * Captures the eleven arguments of one PhotoCardItem call plus its two change-flag words, and
 * replays them when Compose restarts that item. The generic invoke unboxes the Composer and int,
 * then hands off to the typed invoke, which forwards every field in constructor order. Nothing
 * here changes the captured values, so each restart sees exactly what the first call received.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera.cache.GridPhotoItem;
import app.camera.UsbCameraSession;
import kotlin.Unit;
import java.util.List;
import java.util.Map;
import app.transfer3.PhotoCacheManager;
import app.camera3.UploadQueueManager;
import kotlin.jvm.functions.Function2;

// Restart lambda that recomposes the photo card item with the captured arguments.
public final class ScreenContentLambda3 implements Function2 {

    /**
     * Each field is passed to PhotoCardItem at the position it has here, so reordering fields or
     * constructor parameters changes which argument each one becomes.
     */
    public final GridPhotoItem colors;
    public final Map imageFactors;
    public final UploadQueueManager cloudUploadManager;
    public final boolean compress;
    public final PhotoCacheManager selection;
    public final UsbCameraSession text;
    public final List items;
    public final LazyGridState list;
    public final kotlinx.coroutines.CoroutineScope scope;
    public final Function2 onPreview;
    public final Function2 onDownload;
    /**
     * PhotoCardItem takes two change-flag ints after the Composer, because Compose packs only a
     * limited number of parameters into each flag int and eleven parameters need two. changed goes
     * first and changed1 second.
     */
    public final int changed;
    public final int changed1;

    public ScreenContentLambda3(GridPhotoItem colors, Map imageFactors, UploadQueueManager cloudUploadManager, boolean compress, PhotoCacheManager selection, UsbCameraSession text, List items, LazyGridState list, kotlinx.coroutines.CoroutineScope scope, Function2 onPreview, Function2 onDownload, int i, int i1) {
        this.colors = colors;
        this.imageFactors = imageFactors;
        this.cloudUploadManager = cloudUploadManager;
        this.compress = compress;
        this.selection = selection;
        this.text = text;
        this.items = items;
        this.list = list;
        this.scope = scope;
        this.onPreview = onPreview;
        this.onDownload = onDownload;
        this.changed = i;
        this.changed1 = i1;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The int Compose passes is unboxed only to match the typed signature; the typed invoke
        // ignores it and uses the stored flags.
        invoke((Composer) obj, ((Integer) obj2).intValue());
        return Unit.INSTANCE;
    }

    void invoke(Composer composer, int i) {
        ScreenContentLambda3 screenContentLambda3 = this;
        // Only the first word gets the force bit through | 1; the second passes through
        // updateChangedFlags without it.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(screenContentLambda3.changed | 1);
        int updateChangedFlags1 = RecomposeScopeImplKt.updateChangedFlags(screenContentLambda3.changed1);
        // Arguments follow the field order, with the Composer supplied by Compose inserted before
        // the two flag words.
        PhotoGridScreenKt.PhotoCardItem(screenContentLambda3.colors, screenContentLambda3.imageFactors, screenContentLambda3.cloudUploadManager, screenContentLambda3.compress, screenContentLambda3.selection, screenContentLambda3.text, screenContentLambda3.items, screenContentLambda3.list, screenContentLambda3.scope, screenContentLambda3.onPreview, screenContentLambda3.onDownload, composer, updateChangedFlags, updateChangedFlags1);
    }
}
