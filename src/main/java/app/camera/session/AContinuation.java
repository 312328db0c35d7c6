/*
 * Frame for MTPImportScreenUpdater.runLoop that carries its label, last result, sender and request
 * across suspension; resuming re-enters runLoop with a null first argument and this frame.
 */
package app.camera.session;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

public final class AContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public MTPImportScreenUpdater sender;
    public Function2 request;
    public final MTPImportScreenUpdater owner;

    public AContinuation(final MTPImportScreenUpdater eventPump, final Continuation completion) {
        super(completion);
        this.owner = eventPump;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // Setting the sign bit marks the label as a resumed call before runLoop runs.
        this.state |= Integer.MIN_VALUE;
        return this.owner.runLoop(null, this);
    }
}
