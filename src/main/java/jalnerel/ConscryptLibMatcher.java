package jalnerel;

import org.conscrypt.Conscrypt;

import jalnerel.j;
import jalnerel.k;
import jalnerel.m_2;

/** Matches Conscrypt sockets once the platform flag allows Conscrypt. */
public final class ConscryptLibMatcher implements k {
    @Override
    public final boolean a(javax.net.ssl.SSLSocket socket) {
        // The flag is checked first, so Conscrypt.isConscrypt is not called when the flag is
        // false.
        return x6.g_2.d
                && Conscrypt.isConscrypt(socket);
    }

    @Override
    public final m_2 b(javax.net.ssl.SSLSocket socket) {
        return new j();
    }
}
