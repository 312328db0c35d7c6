/*
 * Suspension frame for UsbConnectionHandler.reconnectWithRetries. Seven object slots, five ints, a
 * boolean and a long carry the retry loop's counters and state across each suspension. The method
 * is re-entered with a null argument and a label whose top bit is set.
 */
package app.camera3;

public final class SessionStepContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public Object L$4;
    public Object L$5;
    public Object L$6;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public int I$4;
    public boolean Z$0;
    public long J$0;
    public Object result;
    public int label;
    public final UsbConnectionHandler this$0;

    public SessionStepContinuation(UsbConnectionHandler usbConnectionHandler, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = usbConnectionHandler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.reconnectWithRetries(null, this);
    }
}
