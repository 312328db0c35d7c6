/*
 * Resumes CameraSession.loadThumbnail(null, this) after storing the resume result in value and
 * setting the sign bit of state; cursor is a public slot not used here.
 */
package app.camera2;

public final class CameraLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CameraSession cursor;
    public Object value;
    public final CameraSession owner;
    public int state;

    public CameraLoadContinuation(CameraSession owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.state |= 0x80000000;
        return this.owner.loadThumbnail(null, this);
    }
}
