/*
 * Gives access to a tag, a SocketFactory, a RouteKind and an int prefix.
 */
package app.transfer2;

import javax.net.SocketFactory;

public interface NetworkConfig {
    Object getTag();

    SocketFactory getSocketFactory2();

    RouteKind getDns();

    int getPrefix();
}
