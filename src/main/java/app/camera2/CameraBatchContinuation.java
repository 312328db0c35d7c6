/*
 * Coroutine frame for LibraryRepository.resolveWithDefaults. Its many public fields (lists,
 * callback, current item, index, count, cursor) are slots that nothing in this class reads.
 * invokeSuspend stores the resumed result in state and hands this frame back to the repository
 * received as the constructor's first argument.
 */
package app.camera2;

import java.util.List;

public final class CameraBatchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public List items;
    public List result;
    public kotlin.jvm.functions.Function1 callback;
    public final LibraryRepository repository;
    public Object value;
    public Object key;
    public Object entry;
    public Object state;
    public boolean done;
    public CameraGalleryItem item;
    public int index;
    public int flags;
    public int count;
    public Object cursor;

    public CameraBatchContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // state takes the value or failure the coroutine was resumed with, and is written before
        // re-entry.
        this.state = result;
        // Sets only the sign bit of flags, then re-enters resolveWithDefaults with nulls, false, and this
        // frame as the last argument.
        this.flags |= 0x80000000;
        return this.repository.resolveWithDefaults(null, null, false, null, null, this);
    }
}
