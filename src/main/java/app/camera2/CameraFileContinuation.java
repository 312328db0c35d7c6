/*
 * Resumes LibraryRepository.loadMore, the only call made here, passing this frame after value
 * receives the resume result; owner, entry (a CameraVisiblePage) and cursor (a Mutex) are not
 * touched by this class.
 */
package app.camera2;

public final class CameraFileContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public CameraVisiblePage entry;
    public final LibraryRepository repository;
    public Object value;
    public int state;
    public kotlinx.coroutines.sync.Mutex cursor;

    public CameraFileContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters loadMore with this frame.
        this.state |= 0x80000000;
        return this.repository.loadMore(this);
    }
}
