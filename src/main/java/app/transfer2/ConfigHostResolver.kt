package app.transfer2

import java.net.InetAddress

class ConfigHostResolver(private val config: LanConnection) : p6.m_2 {
  override fun a(hostname: String): List<InetAddress> {
    // Any other hostname throws IllegalArgumentException; no lookup happens.
    require(hostname == config.host)
    return listOf(config.address)
  }
}
