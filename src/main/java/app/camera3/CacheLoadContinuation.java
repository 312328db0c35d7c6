/*
 * Suspension frame for UsbConnectionHandler.handleTransportDead. It holds the handler and three
 * more locals while suspended, then stores the result, flags label as resumed and calls the method
 * again.
 */
package app.camera3;

public final class CacheLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public UsbConnectionHandler L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public Object result;
    public int label;
    public final UsbConnectionHandler this$0;

    public CacheLoadContinuation(UsbConnectionHandler usbConnectionHandler, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = usbConnectionHandler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleTransportDead(null, this);
    }
}
