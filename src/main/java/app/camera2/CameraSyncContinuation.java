/*
 * Resumes LibraryRepository.loadLocked(null, this) on the constructor's repository, after storing
 * the resume result in state and setting bit 31 of flags; target, cursor (a RealtimeShot) and
 * items (a Mutex) are not read here.
 */
package app.camera2;

public final class CameraSyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object target;
    public RealtimeShot cursor;
    public kotlinx.coroutines.sync.Mutex items;
    public final LibraryRepository owner;
    public Object state;
    public int flags;

    public CameraSyncContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        this.flags |= 0x80000000;
        return this.owner.loadLocked(null, this);
    }
}
