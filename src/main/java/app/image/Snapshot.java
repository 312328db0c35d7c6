/*
 * Closeable that supplies a BufferedSource and ImageSource metadata; subclasses provide both.
 */
package app.image;

import java.io.Closeable;

public abstract class Snapshot implements Closeable {
    public abstract coil.decode.ImageSource.Metadata getResult();

    public abstract okio.BufferedSource getSource() throws java.io.IOException;
}
