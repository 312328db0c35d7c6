package app.photo.util;

import java.io.File;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved frame for resuming EnhancedCrashHandler.uploadLogFile; L$0 keeps the file between
 * suspension points.
 */
public final class FileStepContinuation extends ContinuationImpl {
    public File L$0;
    public Object result;
    public int state;
    public final EnhancedCrashHandler this$0;

    public FileStepContinuation(EnhancedCrashHandler enhancedCrashHandler, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = enhancedCrashHandler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit while leaving the low bits of state untouched.
        this.state |= Integer.MIN_VALUE;
        return this.this$0.uploadLogFile(null, this);
    }
}
