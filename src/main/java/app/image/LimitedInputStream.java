/*
 * Wraps an input stream, passing reads, skip and close straight through, and answers available()
 * from a counter. The counter starts at 0x40000000 (1073741824) and is only ever set to 0, when a
 * read returns -1; bytes read never lower it, so until then available() keeps returning the full
 * starting value.
 */
package app.image;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
    public final InputStream wrapped;
    public int remaining;

    public LimitedInputStream(InputStream wrapped) {
        this.wrapped = wrapped;
        this.remaining = 0x40000000;
    }

    // Reports a large estimate until the wrapped stream reaches its end.
    @Override
    public final int available() {
        return this.remaining;
    }

    @Override
    public final void close() throws IOException {
        this.wrapped.close();
    }

    @Override
    public final int read() throws IOException {
        int read = this.wrapped.read();
        if (read == -1) {
            this.remaining = 0;
        }
        return read;
    }

    @Override
    public final long skip(long n) throws IOException {
        // skip leaves the counter alone, even when it moves the wrapped stream to its end.
        return this.wrapped.skip(n);
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        int read = this.wrapped.read(buffer);
        if (read == -1) {
            this.remaining = 0;
        }
        return read;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int read = this.wrapped.read(buffer, offset, length);
        if (read == -1) {
            this.remaining = 0;
        }
        return read;
    }
}
