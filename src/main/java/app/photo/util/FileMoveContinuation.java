package app.photo.util;

import java.io.File;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved frame for resuming EnhancedCrashHandler.drainRetryQueue; keeps the handler, a file, two
 * objects and an kotlinx.coroutines.sync.Mutex between suspensions.
 */
public final class FileMoveContinuation extends ContinuationImpl {
    public EnhancedCrashHandler L$0;
    public Object L$1;
    public File L$2;
    public Object L$3;
    public kotlinx.coroutines.sync.Mutex L$4;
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
        return this.this$0.drainRetryQueue(this);
    }
}
