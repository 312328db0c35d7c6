/*
 * Resumes CommonUtils.Companion.sendBusyCheck: it records the delivered value, sets the sign bit
 * of state and calls sendBusyCheck again with two zeros, a null and itself.
 */
package canon;

import app.helpers.CommonUtils;

public final class ControlContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;

    public ControlContinuation(kotlin.coroutines.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return CommonUtils.Companion.sendBusyCheck(0, 0, null, this);
    }
}
