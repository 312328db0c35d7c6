/*
 * Coroutine frame that resumes LibraryRepository.fetchCovers with a null first argument. The
 * repository comes from the constructor and is final; offsets, result, iterator and entry are
 * public slots this class leaves alone. value is written before the call because fetchCovers
 * receives nothing but null and this frame.
 */
package app.camera2;

import java.util.Iterator;
import java.util.Map;

public final class CameraIndexMapContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public Map offsets;
    public Map result;
    public Iterator iterator;
    public CameraPhotoDescriptor entry;
    public final LibraryRepository repository;
    public Object value;
    public int state;

    public CameraIndexMapContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, keeping the low 31 bits, then re-enters
        // fetchCovers with this frame.
        this.state |= 0x80000000;
        return this.repository.fetchCovers(null, this);
    }
}
