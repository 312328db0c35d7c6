/*
 * Holds a MutableState, a PhotoSession and the resume label across suspensions of
 * disconnectCamera.
 */
package app.transfer3;

import androidx.compose.runtime.MutableState;

// Continuation state for TransferScreenKt.disconnectCamera
public final class LoadSuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public MutableState state;
    public PhotoSession profile;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label tells disconnectCamera that it is resuming this frame
        // rather than being called fresh.
        this.label |= Integer.MIN_VALUE;
        return TransferScreenKtKt.disconnectCamera(null, null, null, null, this);
    }

    public LoadSuspendContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }
}
