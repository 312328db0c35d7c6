package app.http.stream

import connection.Connection
import d7.i
import java.io.IOException
import java.net.ProtocolException
import usb.transport.Exchange
import util.Util

/** A source that reads a fixed number of bytes from another source.  */
class FixedLengthSource(
    val exchange2: Exchange,
    var bytesRemaining: Long
) : AbstractBodySource(exchange2) {

  /**
   * An empty body is finished at once, so reads return -1 without touching the stream.
   */
  init {
    if (bytesRemaining == 0L) {
      finishBody()
    }
  }

  override fun close() {
    if (closed) return

    if (bytesRemaining != 0L) {
      // Tries to drain the unread bytes. A failed or partial drain leaves the connection unusable.
      val discarded = try {
        Util.skipAll(this, 100)
      } catch (_: IOException) {
        false
      }

      if (!discarded) {
        (exchange2.connection as Connection).noNewExchanges() // Unread bytes remain on the stream.
        finishBody()
      }
    }

    closed = true
  }

  override fun d(sink: i, byteCount: Long): Long {
    require(byteCount >= 0L) { "byteCount < 0: $byteCount" }
    check(!closed) { "closed" }
    if (bytesRemaining == 0L) return -1

    // Reading is capped at bytesRemaining so bytes after the body stay unread.
    val read = super.d(sink, minOf(bytesRemaining, byteCount))
    if (read == -1L) {
      (exchange2.connection as Connection).noNewExchanges() // The server didn't supply the promised content length.
      val e = ProtocolException("unexpected end of stream")
      finishBody()
      throw e
    }

    bytesRemaining -= read
    if (bytesRemaining == 0L) {
      finishBody()
    }
    return read
  }
}
