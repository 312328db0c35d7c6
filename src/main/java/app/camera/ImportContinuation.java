/*
 * Coroutine continuation for the static storeRawImage in DisconnectHandlerCoroutineKt. It keeps a
 * cache manager, a camera session, a name, a PhotoIdentity, a PhotoMetadata, a PhotoInfo, a byte
 * array, a session and three ints across a suspension.
 */
package app.camera;

import app.camera.cache.PhotoIdentity;
import app.camera.cache.PhotoMetadata;
import app.camera.session.LumixCameraSession;
import app.transfer3.PhotoCacheManager;

public final class ImportContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public PhotoCacheManager cacheManager;
    public LumixCameraSession lumixSession;
    public String savedName;
    public PhotoIdentity identity;
    public PhotoMetadata metadata;
    public UsbCameraSession savedSession;
    public int firstSavedInt;
    public byte[] savedBytes;
    public int secondSavedInt;
    public int thirdSavedInt;
    public PhotoInfo photoInfo;
    public int label;
    public final UsbCameraSession session;

    public ImportContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Unlike the continuations here that pass null or zero, this re-entry passes saved state:
        // the session, the camera session field, photoInfo and savedBytes, so whatever those
        // fields hold at resume time is exactly what storeRawImage receives.
        return DisconnectHandlerCoroutineKt.storeRawImage(this.session, this.lumixSession, this.photoInfo, this.savedBytes, this);
    }
}
