package jalnerel;

import app.dispatch.t;

import jalnerel.f_2;
import jalnerel.k;
import jalnerel.m_2;

/** Matches sockets of the GMS-bundled Conscrypt and adapts their OpenSSLSocketImpl superclass. */
public final class ConscryptSocketMatcher implements k {
    @Override
    public final boolean a(javax.net.ssl.SSLSocket socket) {
        // Decided from the runtime class name and the package prefix alone.
        return t.k0(socket.getClass().getName(),
                "com.google.android.gms.org.conscrypt.", false);
    }

    @Override
    public final m_2 b(javax.net.ssl.SSLSocket socket) throws NoSuchMethodException {
        Class original = socket.getClass();
        Class findSuperclassNamed = original;
        while (true) {
            // Matched by simple name up the superclass chain, because the socket's own class may
            // be a subclass.
            if (!findSuperclassNamed.getSimpleName().equals("OpenSSLSocketImpl")) {
                findSuperclassNamed = findSuperclassNamed.getSuperclass();
                if (findSuperclassNamed == null) {
                    // This is an Error, not the declared NoSuchMethodException.
                    throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + original);
                }
            } else {
                return new f_2(findSuperclassNamed);
            }
        }
    }
}
