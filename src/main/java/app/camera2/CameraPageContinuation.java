package app.camera2;

public final class CameraPageContinuation extends n5.c_2 {
    public LibraryRepository owner;
    public o6.c_2 cursor;
    public final LibraryRepository repository;
    public Object value;
    public int state;

    public CameraPageContinuation(LibraryRepository repository, n5.c_2 completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, keeping its low 31 bits, before re-entering fetchPage.
        this.state |= 0x80000000;
        return this.repository.fetchPage(this);
    }
}
