package app.photo.util;

import java.io.File;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved frame for resuming EnhancedCrashHandler.enqueueRetryFile; keeps the handler, a string, a
 * file and an kotlinx.coroutines.sync.Mutex between suspensions.
 */
public final class FileWriteContinuation extends ContinuationImpl {
    public EnhancedCrashHandler L$0;
    public String L$1;
    public File L$2;
    public kotlinx.coroutines.sync.Mutex L$3;
    public Object result;
    public int state;
    public final EnhancedCrashHandler this$0;

    public FileWriteContinuation(EnhancedCrashHandler enhancedCrashHandler, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = enhancedCrashHandler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return EnhancedCrashHandler.enqueueRetryFile(this.this$0, null, null, this);
    }
}
