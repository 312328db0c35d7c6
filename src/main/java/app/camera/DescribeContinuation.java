/*
 * Coroutine continuation for UsbCameraSession.writeToCache, keeping a PhotoMetadata and a saved
 * session alongside the resume value and label while that call is suspended.
 */
package app.camera;

import app.camera.cache.PhotoMetadata;

public final class DescribeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public PhotoMetadata metadata;
    public UsbCameraSession savedSession;
    public int label;
    public final UsbCameraSession session;

    public DescribeContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    /**
     * Stores the resume value and sets label's sign bit before re-entering writeToCache with
     * this object.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // All three leading arguments are null here; writeToCache receives only this continuation
        // as real input on re-entry.
        return this.session.writeToCache(null, null, null, this);
    }
}
