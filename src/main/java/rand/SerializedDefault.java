package rand;

import java.io.Serializable;

/** Serializable default provider; write-replaces itself with a [SerializedToken]. */
public final class SerializedDefault extends RandomBase implements Serializable {
    /**
     * Only the token is written, so no state of this object reaches the stream.
     */
    private final Object writeReplace() {
        return SerializedToken.INSTANCE;
    }

    public SerializedDefault() {
        super(0);
    }
}
