package app.photo.util;

import com.example.paimalink.util.FileLogger;

import java.util.concurrent.ThreadFactory;

/**
 * Every thread this factory makes comes from FileLogger.newWriterThread.
 */
public final class LoggingThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return FileLogger.newWriterThread(r);
    }
}
