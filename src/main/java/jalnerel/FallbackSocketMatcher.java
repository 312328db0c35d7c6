package jalnerel;

import jalnerel.h;
import jalnerel.k;
import jalnerel.m_2;

/** Matcher that never claims a socket. */
public final class FallbackSocketMatcher implements k {
    /**
     * Always returns false, so matching never selects this matcher.
     */
    @Override
    public final boolean a(javax.net.ssl.SSLSocket socket) {
        boolean supported = x6.d_2.d;
        return false;
    }

    @Override
    public final m_2 b(javax.net.ssl.SSLSocket socket) {
        return new h();
    }
}
