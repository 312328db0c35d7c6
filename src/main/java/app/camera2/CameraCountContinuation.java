/*
 * Frame that resumes LibraryRepository.loadPage: invokeSuspend copies the resume result into
 * value, sets bit 31 of state and calls loadPage(0, this), returning whatever loadPage returns.
 */
package app.camera2;

public final class CameraCountContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public CameraGalleryState cursor;
    public CameraGalleryState result;
    public final LibraryRepository repository;
    public Object value;
    public int state;

    public CameraCountContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Example: a state of 2 becomes 0x80000002; the OR keeps the low bits.
        this.state |= 0x80000000;
        return this.repository.loadPage(0, this);
    }
}
