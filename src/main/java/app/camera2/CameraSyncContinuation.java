package app.camera2;

public final class CameraSyncContinuation extends n5.c_2 {
    public Object target;
    public RealtimeShot cursor;
    public o6.c_2 items;
    public final LibraryRepository owner;
    public Object state;
    public int flags;

    public CameraSyncContinuation(LibraryRepository repository, n5.c_2 completion) {
        super(completion);
        this.owner = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        // Sets only the sign bit of flags, then re-enters loadLocked with this frame.
        this.flags |= 0x80000000;
        return this.owner.loadLocked(null, this);
    }
}
