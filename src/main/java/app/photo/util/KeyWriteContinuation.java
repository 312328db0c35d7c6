package app.photo.util;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved frame for resuming EnhancedCrashHandler.markRetried; keeps the handler, a string and an
 * kotlinx.coroutines.sync.Mutex between suspensions.
 */
public final class KeyWriteContinuation extends ContinuationImpl {
    public EnhancedCrashHandler L$0;
    public String L$1;
    public kotlinx.coroutines.sync.Mutex L$2;
    public Object result;
    public int state;
    public final EnhancedCrashHandler this$0;

    public KeyWriteContinuation(EnhancedCrashHandler enhancedCrashHandler, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = enhancedCrashHandler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return EnhancedCrashHandler.markRetried(this.this$0, null, this);
    }
}
