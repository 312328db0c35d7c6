/*
 * Acts as a thumbnail retry callback. When the thumbnail has not loaded, it calls
 * evictCachedHandle with the photo's camera key and then bumps a retry counter. If that throws
 * DownloadException, it sets an error flag and logs a warning instead. When loaded is true it does
 * nothing.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;

import app.camera.DownloadException;
import app.camera.UsbCameraSession;
import app.camera.cache.GridPhotoItem;
import app.camera.cache.GridPhotoItemKeysKt;

import com.example.paimalink.util.FileLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 缩略图重试回调
 */
public final class ThumbnailLoadAction implements Function0<Unit> {
    public final boolean loaded;
    public final UsbCameraSession repository;
    public final GridPhotoItem photo;
    public final MutableIntState retryCount;
    public final MutableState thumbnailError;

    public ThumbnailLoadAction(boolean loaded, UsbCameraSession repository, GridPhotoItem photo, MutableIntState retryCount, MutableState thumbnailError) {
        this.loaded = loaded;
        this.repository = repository;
        this.photo = photo;
        this.retryCount = retryCount;
        this.thumbnailError = thumbnailError;
    }

    @Override
    public final Unit invoke() {
        boolean isSuccess = this.loaded;
        UsbCameraSession repo = this.repository;
        GridPhotoItem item = this.photo;
        MutableIntState retryCount = this.retryCount;
        // Order matters: the counter is bumped only after evictCachedHandle returns. A failed
        // eviction therefore leaves the count unchanged, so 2 stays 2 while thumbnailError becomes
        // true.
        if (!isSuccess) {
            try {
                repo.evictCachedHandle(GridPhotoItemKeysKt.cameraKey(item));
                retryCount.setIntValue((retryCount.getIntValue()) + 1);
            } catch (DownloadException error) {
                this.thumbnailError.setValue(Boolean.TRUE);
                FileLogger logger = FileLogger.INSTANCE;
                logger.w("PhotoGridScreen", "缩略图重试需要恢复连接", error);
            }
        }
        return Unit.INSTANCE;
    }
}
