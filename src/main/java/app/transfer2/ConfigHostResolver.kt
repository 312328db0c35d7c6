/*
 * Resolves only the configured host, to its fixed address; any other hostname fails the require
 * check.
 */
package app.transfer2

import java.net.InetAddress

class ConfigHostResolver(private val config: LanConnection) : okhttp3.Dns {
  override fun lookup(hostname: String): List<InetAddress> {
    require(hostname == config.host)
    return listOf(config.address)
  }
}
