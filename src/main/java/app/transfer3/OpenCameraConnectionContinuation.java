/*
 * Stores the resume state of the suspend function openCameraConnection. Its untyped L$ slots, its
 * Job slot, its label and its last result carry values across suspension points. On resume,
 * invokeSuspend records the result, sets the top bit of label and calls openCameraConnection again
 * with null for every argument and this object as the continuation.
 */
package app.transfer3;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation state of openCameraConnection. */
public final class OpenCameraConnectionContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public Object L$4;
    public kotlinx.coroutines.Job L$5;
    public Object L$6;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // Setting the top bit keeps the low bits and flags the value, so for example a label of 2
        // becomes 0x80000002. All six arguments below are null, so any state needed after resuming
        // must come from this object's fields.
        this.label |= 0x80000000;
        return TransferScreenKtKt.openCameraConnection(null, null, null, null, null, null, this);
    }

    public OpenCameraConnectionContinuation(Continuation $completion) {
        super($completion);
    }
}
