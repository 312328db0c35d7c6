/*
 * Resumes LibraryRepository.reset, which takes only this frame: the resume result is kept in value
 * before the call, and the owner and cursor (a Mutex) fields are left for code outside this class.
 */
package app.camera2;

public final class CameraPageContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public kotlinx.coroutines.sync.Mutex cursor;
    public final LibraryRepository repository;
    public Object value;
    public int state;

    public CameraPageContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, keeping its low 31 bits, before re-entering reset.
        this.state |= 0x80000000;
        return this.repository.reset(this);
    }
}
