/*
 * Gives OkHttp a socket-adapter factory that can build a BouncyCastleSocketAdapter but never
 * claims a socket during matching.
 */
package jalnerel;

import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;

/** Matcher that never claims a socket. */
public final class FallbackSocketMatcher implements DeferredSocketAdapter.Factory {
    @Override
    public final boolean matchesSocket(javax.net.ssl.SSLSocket socket) {
        boolean supported = okhttp3.internal.platform.BouncyCastlePlatform.Companion.isSupported();
        return false;
    }

    @Override
    public final SocketAdapter create(javax.net.ssl.SSLSocket socket) {
        return new BouncyCastleSocketAdapter();
    }
}
