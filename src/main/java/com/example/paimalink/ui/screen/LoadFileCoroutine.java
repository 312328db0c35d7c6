package com.example.paimalink.ui.screen;

import java.io.File;

import a.CoroutineUtils;

import app.data.store.CoroutineScope;

import h5.Unit;

import app.photo.util.PhotoUtils;

import l5.Continuation;

import n5.SuspendLambda;

import v5.Function2;

import app.camera.cache.GridPhotoItem;

import app.transfer3.PhotoCacheManager;

/**
 * Four coroutine bodies share this class. The variant picks the body and is copied into every
 * instance that create makes.
 */
public final class LoadFileCoroutine extends SuspendLambda implements Function2 {
    public final int variant;

    public final PhotoCacheManager repository;

    public final GridPhotoItem item;

    public LoadFileCoroutine(PhotoCacheManager photoCacheManager, GridPhotoItem gridPhotoItem, Continuation continuation, int i) {
        super(2, continuation);
        this.variant = i;
        this.repository = photoCacheManager;
        this.item = gridPhotoItem;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.variant) {
            case 0:
                return new LoadFileCoroutine(this.repository, this.item, continuation, 0);
            case 1:
                return new LoadFileCoroutine(this.repository, this.item, continuation, 1);
            case 2:
                return new LoadFileCoroutine(this.repository, this.item, continuation, 2);
            default:
                return new LoadFileCoroutine(this.repository, this.item, continuation, 3);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Continuation create = create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        switch (this.variant) {
            case 0:
                return ((LoadFileCoroutine) create).invokeSuspend(unit);
            case 1:
                return ((LoadFileCoroutine) create).invokeSuspend(unit);
            case 2:
                return ((LoadFileCoroutine) create).invokeSuspend(unit);
            default:
                return ((LoadFileCoroutine) create).invokeSuspend(unit);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Boolean valueOf;
        switch (this.variant) {
            case 0:
                // If the coroutine resumed with a failure, this rethrows it before any lookup
                // runs.
                CoroutineUtils.throwOnFailure(obj);
                // Variant 0 returns the resolved File, which may be null.
                return ImportHelpers.resolveCacheFile(this.repository, this.item);
            case 1:
                CoroutineUtils.throwOnFailure(obj);
                File file = ImportHelpers.resolveCacheFile(this.repository, this.item);
                // Variant 1 gives the formatted size, or an empty string when no file resolves. It
                // never returns null.
                String formatFileSize = null;
                if (file != null) {
                    // A file that resolves but no longer exists on disk counts as missing, so its
                    // length is never read.
                    if (!file.exists()) {
                        file = null;
                    }
                    if (file != null) {
                        formatFileSize = PhotoUtils.formatFileSize(file.length());
                    }
                }
                return formatFileSize == null ? "" : formatFileSize;
            case 2:
                CoroutineUtils.throwOnFailure(obj);
                // Variants 2 and 3 report only whether a cache file resolves. Unlike variant 1,
                // they don't check that it exists.
                valueOf = Boolean.valueOf(ImportHelpers.resolveCacheFile(this.repository, this.item) != null);
                break;
            default:
                CoroutineUtils.throwOnFailure(obj);
                valueOf = Boolean.valueOf(ImportHelpers.resolveCacheFile(this.repository, this.item) != null);
                break;
        }
        return valueOf;
    }
}
