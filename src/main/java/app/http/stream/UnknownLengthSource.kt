package app.http.stream

import d7.i
import usb.transport.Exchange

/**
 * A body source without a known length; it is read until the underlying source is exhausted.
 */
class UnknownLengthSource(exchange: Exchange): AbstractBodySource(exchange) {
  var finished = false

  override fun close() {
    if (closed) return

    // Closing before end of stream still finishes the exchange.
    if (!finished) {
      finishBody()
    }

    closed = true
  }

  override fun d(sink: i, byteCount: Long): Long {
    require(byteCount >= 0L) { "byteCount < 0: $byteCount" }
    check(!closed) { "closed" }
    if (finished) return -1

    val read = super.d(sink, byteCount)
    // End of stream is recorded so later reads return -1 without reading again.
    if (read == -1L) {
      finished = true
      finishBody()
      return -1
    }

    return read
  }
}
