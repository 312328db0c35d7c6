/*
 * Snapshot backed by a file in an okio file system. getSource opens the path on first use, buffers
 * it and returns that same BufferedSource on later calls, while close marks the snapshot closed
 * and quietly closes the source and the optional extra Closeable. Both methods synchronize on the
 * instance, so a close cannot interleave with opening.
 */
package app.image;

import okio.BufferedSource;
import okio.Path;

import java.io.Closeable;

import okhttp3.internal.Util;

public final class DiskSnapshot extends Snapshot {
    public final Closeable closeable;
    public final okio.FileSystem fileSystem;
    public final String key;
    public final Path path;
    public boolean closed;
    public BufferedSource sink;

    public DiskSnapshot(Path path, okio.FileSystem fileSystem, String key, Closeable closeable) {
        this.fileSystem = fileSystem;
        this.path = path;
        this.key = key;
        this.closeable = closeable;
    }

    @Override
    public final coil.decode.ImageSource.Metadata getResult() {
        return null;
    }

    @Override
    public final synchronized void close() {
        this.closed = true;
        BufferedSource source = this.sink;
        if (source != null) {
            Util.closeQuietly(source);
        }
        Closeable closeable = this.closeable;
        if (closeable != null) {
            Util.closeQuietly(closeable);
        }
    }

    @Override
    public final synchronized BufferedSource getSource() throws java.io.IOException {
        // Once closed, reading fails with IllegalStateException instead of reopening the file.
        if (this.closed) {
            throw new IllegalStateException("closed");
        } else {
            BufferedSource source = this.sink;
            if (source != null) {
                return source;
            } else {
                okio.FileSystem fileSystem = this.fileSystem;
                Path path = this.path;
                source = okio.Okio.buffer(fileSystem.source(path));
                return this.sink = source;
            }
        }
    }
}
