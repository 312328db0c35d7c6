package app.camera2;

public final class CameraOpenContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public LibraryRepository owner;
    public CameraGalleryState cursor;
    public final LibraryRepository repository;
    public CameraGalleryState entry;
    public Object state;
    public int flags;

    public CameraOpenContinuation(LibraryRepository repository, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        // Sets only the sign bit of flags, then re-enters addEntry with null and this frame.
        this.flags |= 0x80000000;
        return this.repository.addEntry(null, this);
    }
}
