package app.image;

import d7.c0_2;
import d7.z;

import java.io.Closeable;

import image.util.ImageUtils;

/**
 * The file is opened on the first getSource call and released when the snapshot closes.
 */
public final class DiskSnapshot extends Snapshot {
    public final Closeable closeable;
    public final d7.o fileSystem;
    public final String key;
    public final z path;
    public boolean closed;
    public c0_2 sink;

    public DiskSnapshot(z path, d7.o fileSystem, String key, Closeable closeable) {
        this.fileSystem = fileSystem;
        this.path = path;
        this.key = key;
        this.closeable = closeable;
    }

    @Override
    public final x6.c_2 getResult() {
        // Always null here, so data is reachable only through getSource.
        return null;
    }

    @Override
    public final synchronized void close() {
        // Set before releasing so that getSource, which holds the same lock, fails from now on.
        this.closed = true;
        c0_2 source = this.sink;
        if (source != null) {
            ImageUtils.closeQuietly(source);
        }
        Closeable closeable = this.closeable;
        if (closeable != null) {
            ImageUtils.closeQuietly(closeable);
        }
    }

    @Override
    public final synchronized d7.k getSource() {
        // Only one source is ever opened, and later calls return the cached one.
        if (this.closed) {
            throw new IllegalStateException("closed");
        } else {
            c0_2 source = this.sink;
            if (source != null) {
                return source;
            } else {
                d7.o fileSystem = this.fileSystem;
                z path = this.path;
                source = x6.k.e(fileSystem.G(path));
                return this.sink = source;
            }
        }
    }
}
