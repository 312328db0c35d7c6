package app.photo.util;

import java.io.File;

import n5.ContinuationImpl;

/**
 * Saved frame for resuming EnhancedCrashHandler.drainRetryQueue; keeps the handler, a file, two
 * objects and an o6.c_2 between suspensions.
 */
public final class FileMoveContinuation extends ContinuationImpl {
    public EnhancedCrashHandler L$0;
    public Object L$1;
    public File L$2;
    public Object L$3;
    public o6.c_2 L$4;
    public Object result;
    public int state;
    public final EnhancedCrashHandler this$0;

    public FileMoveContinuation(EnhancedCrashHandler enhancedCrashHandler, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = enhancedCrashHandler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return EnhancedCrashHandler.drainRetryQueue(this.this$0, this);
    }
}
