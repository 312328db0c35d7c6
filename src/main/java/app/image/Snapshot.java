package app.image;

import java.io.Closeable;

/**
 * Exposes a result and a readable source, and is Closeable so both can be released.
 */
public abstract class Snapshot implements Closeable {
    public abstract x6.c_2 getResult();

    public abstract d7.k getSource();
}
