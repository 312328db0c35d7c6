/*
 * Base body source that reads the exchange's raw body through a wrapping timeout; finishBody moves
 * the exchange from state 5 to 6.
 */
package app.http.stream

import connection.Connection
import d7.i
import d7.i0_2
import d7.k
import d7.k0_2
import d7.r_2
import java.io.IOException
import usb.transport.Exchange

abstract class AbstractBodySource(val exchange: Exchange) : i0_2 {
  val timeout: r_2 = r_2((exchange.rawResponseBody as k).a())
  var closed: Boolean = false

  final override fun a(): k0_2 = timeout

  fun finishBody() {
    when (exchange.state) {
        5 -> {
           // Detach the underlying timeout, clear it and mark the body as fully read.
           val oldDelegate = timeout.e
           timeout.e = k0_2.d
           oldDelegate.a()
           oldDelegate.b()
           exchange.state = 6
        }
        // A repeated finishBody call does nothing; any other state throws.
        6 -> {}
        else -> throw IllegalStateException("state: ${exchange.state}")
    }
  }

  override fun d(sink: i, byteCount: Long): Long {
    // On IOException the connection takes no new exchanges and the body is finished before
    // rethrowing.
    try {
      return (exchange.rawResponseBody as k).d(sink, byteCount)
    } catch (e: IOException) {
      (exchange.connection as Connection).noNewExchanges()
      finishBody()
      throw e
    }
  }
}
