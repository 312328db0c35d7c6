/*
 * Tells OkHttp's deferred socket adapter to use a ConscryptSocketAdapter for a socket, but only
 * when the Conscrypt platform is supported and the library identifies the socket as a Conscrypt
 * one.
 */
package jalnerel;

import org.conscrypt.Conscrypt;

import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;

/** Matches Conscrypt sockets once the platform flag allows Conscrypt. */
public final class ConscryptLibMatcher implements DeferredSocketAdapter.Factory {
    @Override
    public final boolean matchesSocket(javax.net.ssl.SSLSocket socket) {
        // The support check runs first, so Conscrypt.isConscrypt is not called when the platform
        // reports no support.
        return okhttp3.internal.platform.ConscryptPlatform.Companion.isSupported()
                && Conscrypt.isConscrypt(socket);
    }

    @Override
    public final SocketAdapter create(javax.net.ssl.SSLSocket socket) {
        // The socket is not inspected here; each call returns a new adapter.
        return new ConscryptSocketAdapter();
    }
}
