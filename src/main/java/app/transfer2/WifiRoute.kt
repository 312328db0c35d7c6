/*
 * A Wi-Fi route for NetworkConfig. It exposes the prefix length, uses the Network as its tag, and
 * supplies the network's socket factory so that sockets bind to that network.
 */
package app.transfer2

import android.net.Network
import java.net.Inet4Address
import java.net.InetAddress
import java.util.LinkedHashSet
import javax.net.SocketFactory

data class WifiRoute(
    val network: Network,
    val interfaceName: String?,
    val destination: Inet4Address,
    val prefixLength: Int,
    val gateway: InetAddress?,
    val addresses: LinkedHashSet<Inet4Address>,
) : NetworkConfig {
    override fun getPrefix(): Int = prefixLength
    override fun getTag(): Any? = network
    override fun getSocketFactory2(): SocketFactory = network.socketFactory

    /**
     * Prefix 0 gives WIFI_DEFAULT; otherwise, a gateway gives WIFI_GATEWAY. Example: prefix 24
     * with a null gateway gives WIFI_DIRECT.
     */
    override fun getDns(): RouteKind {
            if (prefix == 0) return RouteKind.WIFI_DEFAULT
            return if (gateway == null) RouteKind.WIFI_DIRECT else RouteKind.WIFI_GATEWAY
    }

    override fun toString(): String =
        "Wifi(network=$network, interfaceName=$interfaceName, destination=$destination, prefix=$prefix, gateway=$gateway, addresses=$addresses)"
}
