/*
 * A coroutine body with four variants, each of which first resolves the cached file for one
 * GridPhotoItem through LargeImageScreenKt.resolveCacheFile and the PhotoCacheManager. Variant 0
 * returns the File itself, which may be null; variant 1 returns formatted size text; variants 2
 * and 3 return whether a file was resolved. create makes a fresh copy bound to a new continuation,
 * and invoke runs that copy rather than this instance. No branch suspends, so each one finishes
 * within a single invokeSuspend call.
 */
package com.example.paimalink.ui.screen;

import java.io.File;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import app.photo.util.PhotoUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import app.camera.cache.GridPhotoItem;

import app.transfer3.PhotoCacheManager;

public final class LoadFileCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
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
        // The first argument must be a CoroutineScope and the second a Continuation, or the casts
        // throw.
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
                // Rethrows if the coroutine was resumed with a failure result instead of Unit.
                ResultKt.throwOnFailure(obj);
                return LargeImageScreenKt.resolveCacheFile(this.repository, this.item);
            case 1:
                ResultKt.throwOnFailure(obj);
                File file = LargeImageScreenKt.resolveCacheFile(this.repository, this.item);
                String formatFileSize = null;
                // A resolved file that no longer exists on disk is treated like an unresolved one,
                // so both cases return an empty string.
                if (file != null) {
                    if (!file.exists()) {
                        file = null;
                    }
                    if (file != null) {
                        formatFileSize = PhotoUtils.INSTANCE.formatFileSize(file.length());
                    }
                }
                return formatFileSize == null ? "" : formatFileSize;
            case 2:
                ResultKt.throwOnFailure(obj);
                // Checks only that a File was resolved, not that it exists on disk, which differs
                // from variant 1.
                valueOf = Boolean.valueOf(LargeImageScreenKt.resolveCacheFile(this.repository, this.item) != null);
                break;
            default:
                ResultKt.throwOnFailure(obj);
                valueOf = Boolean.valueOf(LargeImageScreenKt.resolveCacheFile(this.repository, this.item) != null);
                break;
        }
        return valueOf;
    }
}
