package app.photo.util;

import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved frame for resuming DiagnosticUtil.findAvailableServer; keeps the iterator, a string and an
 * int between suspension points.
 */
public final class PagedIteratorContinuation extends ContinuationImpl {
    public DiagnosticUtil L$0;
    public Iterator L$1;
    public String L$2;
    public int I$0;
    public Object result;
    public int state;
    public final DiagnosticUtil this$0;

    public PagedIteratorContinuation(DiagnosticUtil diagnosticUtil, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = diagnosticUtil;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.findAvailableServer(null, 0, this);
    }
}
