/*
 * Lets OkHttp handle TLS sockets whose class lies in the checked Conscrypt package prefix. A
 * socket matches by its class name alone, and create walks that class's superclass chain to the
 * class named OpenSSLSocketImpl and wraps it in an AndroidSocketAdapter.
 */
package jalnerel;


import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;

/** Matches sockets of the GMS-bundled Conscrypt and adapts their OpenSSLSocketImpl superclass. */
public final class ConscryptSocketMatcher implements DeferredSocketAdapter.Factory {
    @Override
    public final boolean matchesSocket(javax.net.ssl.SSLSocket socket) {
        // The last argument is false, so the prefix match is case-sensitive.
        return kotlin.text.StringsKt.startsWith(socket.getClass().getName(),
                "com.google.android.gms.org.conscrypt.", false);
    }

    @Override
    public final SocketAdapter create(javax.net.ssl.SSLSocket socket) {
        Class original = socket.getClass();
        Class findSuperclassNamed = original;
        while (true) {
            // Only the simple name is compared, so any superclass named OpenSSLSocketImpl in any
            // package is accepted. A socket class that is itself named so returns on the first
            // pass.
            if (!findSuperclassNamed.getSimpleName().equals("OpenSSLSocketImpl")) {
                findSuperclassNamed = findSuperclassNamed.getSuperclass();
                // Getting a null superclass means the walk went past the top of the chain without
                // a match.
                if (findSuperclassNamed == null) {
                    // This is an Error, not a checked exception.
                    throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + original);
                }
            } else {
                return new AndroidSocketAdapter(findSuperclassNamed);
            }
        }
    }
}
