/*
 * Resumes MtpSession.collectThumbnails with null, 0 and this frame after saving the resume result
 * in value; owner and page are public fields this class never reads, and session is fixed by the
 * constructor.
 */
package app.camera2;

public final class CameraRetryContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public MtpSession owner;
    public CameraGalleryState page;
    public final MtpSession session;
    public Object value;
    public int state;

    public CameraRetryContinuation(MtpSession session, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters collectThumbnails with null and 0.
        this.state |= 0x80000000;
        return this.session.collectThumbnails(null, 0, this);
    }
}
