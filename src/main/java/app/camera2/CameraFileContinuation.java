package app.camera2;

public final class CameraFileContinuation extends n5.c_2 {
    public LibraryRepository owner;
    public CameraVisiblePage entry;
    public final LibraryRepository repository;
    public Object value;
    public int state;
    public o6.a_2 cursor;

    public CameraFileContinuation(LibraryRepository repository, n5.c_2 completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters refreshVisiblePage with this frame.
        this.state |= 0x80000000;
        return this.repository.refreshVisiblePage(this);
    }
}
