package rand;

import java.io.Serializable;

/** Marker token whose read-resolve yields the shared [SerializedDefault] instance. */
public final class SerializedToken implements Serializable {
    private static final long serialVersionUID = 0;
    public static final SerializedToken INSTANCE = new SerializedToken();

    /**
     * Any deserialized token resolves to the one shared RandomBase.serialized instance.
     */
    private final Object readResolve() {
        return RandomBase.serialized;
    }
}
