package app.photo.util;

import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved frame for resuming EnhancedCrashHandler.scanRetryDirectory; keeps the handler, a list and
 * an kotlinx.coroutines.sync.Mutex between suspensions.
 */
public final class ListWriteContinuation extends ContinuationImpl {
    public EnhancedCrashHandler L$0;
    public List L$1;
    public kotlinx.coroutines.sync.Mutex L$2;
    public Object result;
    public int state;
    public final EnhancedCrashHandler this$0;

    public ListWriteContinuation(EnhancedCrashHandler enhancedCrashHandler, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = enhancedCrashHandler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.scanRetryDirectory(null, this);
    }
}
