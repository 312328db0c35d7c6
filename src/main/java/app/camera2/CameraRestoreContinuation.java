/*
 * Frame for LibraryRepository.startLoading. invokeSuspend stores the result it was resumed with in
 * value and re-enters startLoading with 0 and this frame; owner, count, cursor (a Mutex) and entry
 * (a CameraVisiblePage) are public slots not read here.
 */
package app.camera2;

public final class CameraRestoreContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public final LibraryRepository repository;
    public Object value;
    public int state;
    public int count;
    public kotlinx.coroutines.sync.Mutex cursor;
    public CameraVisiblePage entry;

    public CameraRestoreContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters startLoading with 0 and this frame.
        this.state |= 0x80000000;
        return this.repository.startLoading(0, this);
    }
}
