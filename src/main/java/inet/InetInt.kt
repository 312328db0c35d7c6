package inet

import java.net.Inet4Address
import java.nio.ByteBuffer

/** The IPv4 address as a big-endian int, for masking against a prefix. */
fun Inet4Address.toInt(): Int = ByteBuffer.wrap(address).int
