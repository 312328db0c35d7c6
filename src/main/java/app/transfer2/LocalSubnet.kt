/*
 * Describes an IPv4 source address on a named interface as a NetworkConfig whose sockets bind to
 * that address.
 */
package app.transfer2

import java.net.Inet4Address

import javax.net.SocketFactory

data class LocalSubnet(
  val interfaceName: String,
  val interfaceIndex: Int,
  val source: Inet4Address,
  val prefixLength: Int,
) : NetworkConfig {
  override fun getPrefix(): Int = prefixLength

  /**
   * The tag pairs interface name and index, so ReferenceInvoker groups candidates per interface.
   */
  override fun getTag(): Any = Pair(interfaceName, interfaceIndex)

  override fun getSocketFactory2(): SocketFactory = BoundSocketFactory(source)
  override fun getDns(): RouteKind = RouteKind.LOCAL_SUBNET
}
