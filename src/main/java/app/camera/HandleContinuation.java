/*
 * Coroutine continuation for UsbCameraSession.tryLoadCachedPreview, keeping a PhotoCacheManager, a
 * PhotoMetadata and a name string across a suspension.
 */
package app.camera;

import app.camera.cache.PhotoMetadata;
import app.transfer3.PhotoCacheManager;

public final class HandleContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public PhotoCacheManager cacheManager;
    public PhotoMetadata metadata;
    public String savedName;
    public int label;
    public final UsbCameraSession session;

    public HandleContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // All five leading arguments are null or 0L on re-entry; the sign bit on label marks it as
        // a resume.
        return this.session.tryLoadCachedPreview(null, null, null, null, 0L, this);
    }
}
