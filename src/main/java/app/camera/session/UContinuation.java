/*
 * Frame for CanonEosEventCheckCommand.execute keeping a command reference, label and result; when
 * resumed it records the result and calls execute with a null first argument and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class UContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public CanonEosEventCheckCommand session;
    public final CanonEosEventCheckCommand owner;

    public UContinuation(final CanonEosEventCheckCommand canonEosEventCheckCommand, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = canonEosEventCheckCommand;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
