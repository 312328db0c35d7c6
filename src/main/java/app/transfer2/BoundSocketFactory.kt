/*
 * Produces unconnected sockets whose local end is bound to one IPv4 address, so outgoing traffic
 * leaves from that address. Callers must connect the returned socket themselves. Only the
 * no-argument createSocket works, and every overload that would connect at once throws
 * SocketException.
 */
package app.transfer2

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketException
import javax.net.SocketFactory

class BoundSocketFactory(
    private val localAddress: Inet4Address,
) : SocketFactory() {
    /**
     * NO_PROXY keeps the socket direct, so the bound address is the one actually used.
     */
    override fun createSocket(): Socket = Socket(Proxy.NO_PROXY).also { socket ->
        try {
            // Port 0 lets the system choose a free port, so only the address is fixed.
            socket.bind(InetSocketAddress(localAddress, 0))
        } catch (e: IOException) {
            // Closing before rethrowing frees the descriptor. runCatching stops a close failure
            // from hiding the bind failure, which callers always see as SOURCE_BIND.
            runCatching { socket.close() }
            throw FailureException(TransferError.SOURCE_BIND)
        } catch (e: SecurityException) {
            runCatching { socket.close() }
            throw FailureException(TransferError.SOURCE_BIND)
        }
    }

    override fun createSocket(host: String, port: Int): Socket {
        throw SocketException("UNSUPPORTED_SOCKET_FACTORY_METHOD")
    }

    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket {
        throw SocketException("UNSUPPORTED_SOCKET_FACTORY_METHOD")
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        throw SocketException("UNSUPPORTED_SOCKET_FACTORY_METHOD")
    }

    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket {
        throw SocketException("UNSUPPORTED_SOCKET_FACTORY_METHOD")
    }
}
