/*
 * Frame for LibraryRepository.refreshItem. invokeSuspend stores the resume result in value, sets
 * the sign bit of flags and calls refreshItem(null, this), so the call passes nothing but null and
 * the frame, whose public fields are owner, token, state (a CameraPhotoPage) and key.
 */
package app.camera2;

import app.camera.cache.CameraPhotoKey;

public final class CameraUploadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public final LibraryRepository repository;
    public kotlinx.coroutines.sync.Mutex token;
    public CameraPhotoPage state;
    public Object value;
    public int flags;
    public CameraPhotoKey key;

    public CameraUploadContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of flags, then re-enters refreshItem with null and this frame.
        this.flags |= 0x80000000;
        return this.repository.refreshItem(null, this);
    }
}
