package app.camera2;

public final class CameraSaveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object existing;
    public Object key;
    public CameraPhotoDescriptor descriptor;
    public LibraryRepository repository;
    public Object value;
    public Object photos;
    public int state;

    public CameraSaveContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters verifyNoConflicts on the repository with this frame.
        this.state |= 0x80000000;
        return this.repository.verifyNoConflicts(null, null, null, null, this);
    }
}
