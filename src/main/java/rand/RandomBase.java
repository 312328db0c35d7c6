package rand;

/** Base of the platform-random provider class hierarchy. */
public abstract class RandomBase {
    /**
     * Initialised before provider, because static fields run in textual order.
     */
    public static final SerializedDefault serialized = new SerializedDefault();
    public static final RandomSource provider;

    static {
        // Only a known SDK level below 34 takes the first implementation; unknown or newer levels take the second.
        Integer sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Chosen once at class load; the final field never changes afterwards.
        provider = sdkVersion != null && sdkVersion.intValue() < 34 ? new y5.PerThreadRandomSource() : new z5.ThreadLocalRandomSource();
    }

    public RandomBase() {}

    public RandomBase(int i) {}
}
