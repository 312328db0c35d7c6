/*
 * Frame for NikonRecordingMediaCommand.execute that keeps a probe command reference along with
 * label and result; resuming stores the result and calls execute with a null first argument and
 * this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class DiscoverContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public NikonRecordingMediaCommand probe;
    public final NikonRecordingMediaCommand owner;

    public DiscoverContinuation(final NikonRecordingMediaCommand nikonRecordingMediaCommand, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = nikonRecordingMediaCommand;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
