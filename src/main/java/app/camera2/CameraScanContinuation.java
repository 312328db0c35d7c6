/*
 * Frame for LibraryRepository.applyPage: invokeSuspend saves the resume result, sets bit 31 of
 * state and calls applyPage(null, false, this) on owner2, the final repository from the
 * constructor, not on owner. owner, cursor, source, iterator, entry and done are untouched here.
 */
package app.camera2;

import java.util.Iterator;

public final class CameraScanContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public CameraVisiblePage cursor;
    public CameraGalleryState source;
    public Iterator iterator;
    public CameraPhotoPage entry;
    public int state;
    public Object value;
    public boolean done;
    public final LibraryRepository owner2;

    public CameraScanContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner2 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.state |= 0x80000000;
        return this.owner2.applyPage(null, false, this);
    }
}
