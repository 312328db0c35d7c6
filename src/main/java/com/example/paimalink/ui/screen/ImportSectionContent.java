/*
 * Captures the arguments of GalleryZoomPage and one changed-flag mask. On invoke it calls that
 * page again with the supplied Composer and a mask whose lowest bit is set before
 * RecomposeScopeImplKt.updateChangedFlags runs.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.transfer3.PhotoCacheManager;
import app.camera.UsbCameraSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import app.camera.cache.GridPhotoItem;
import app.camera3.UploadQueueManager;

public final class ImportSectionContent implements Function2 {

    public final GridPhotoItem device;
    public final int index;
    public final int total;
    public final boolean enabled;
    public final int mode;
    /**
     * Boxed Integer, so it may be null; it is forwarded without unboxing.
     */
    public final Integer id;
    public final UploadQueueManager callbacks;
    public final PhotoCacheManager settings;
    public final UsbCameraSession progress;
    public final Function1 onSelect;
    public final int changedFlags;

    public ImportSectionContent(GridPhotoItem gridPhotoItem, int i, int i2, boolean z, int i3, Integer num, UploadQueueManager uploadQueueManager, PhotoCacheManager photoCacheManager, UsbCameraSession usbCameraSession, Function1 function1, int i4) {
        this.device = gridPhotoItem;
        this.index = i;
        this.total = i2;
        this.enabled = z;
        this.mode = i3;
        this.id = num;
        this.callbacks = uploadQueueManager;
        this.settings = photoCacheManager;
        this.progress = usbCameraSession;
        this.onSelect = function1;
        this.changedFlags = i4;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer $composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // With a stored mask of 0, the value given to updateChangedFlags is 1, and with 4 it is 5.
        // The OR only sets bit zero, so operand order does not matter.
        int $changed = RecomposeScopeImplKt.updateChangedFlags(1 | this.changedFlags);
        // index and total are adjacent ints and must stay in this order, because the compiler
        // cannot catch a swap.
        LargeImageScreenKt.GalleryZoomPage(device, index, total, enabled, mode, id, callbacks, settings, progress, onSelect, $composer, $changed);
        return Unit.INSTANCE;
    }
}
