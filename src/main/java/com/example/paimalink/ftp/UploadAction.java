/*
 * Captures the arguments of one MonitoredOutputStream.buildCacheEntry call so that the call can
 * run later as a function with no arguments. Each invoke repeats the call with the same four
 * values and returns its result.
 */
package com.example.paimalink.ftp;

import kotlin.jvm.functions.Function0;

public final class UploadAction implements Function0 {
    public final long fileSize;

    public final java.lang.String path;

    public final long startOffset;

    public final MonitoredOutputStream outputStream;

    /**
     * The arguments arrive as path, start offset, file size and stream, and invoke passes them on
     * in that same order.
     */
    public UploadAction(java.lang.String str, long j, long j2, MonitoredOutputStream monitoredOutputStream) {
        super();
        this.path = str;
        this.startOffset = j;
        this.fileSize = j2;
        this.outputStream = monitoredOutputStream;
    }

    @Override
    public final Object invoke() {
        return MonitoredOutputStream.buildCacheEntry(this.path, this.startOffset, this.fileSize, this.outputStream);
    }
}
