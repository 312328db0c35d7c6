/*
 * Wraps a TransferError as an IOException, stamped with System.nanoTime unless a timestamp is
 * given.
 */
package app.transfer2

import java.io.IOException

class FailureException(val failure: TransferError, val timestamp: Long) : IOException(failure.message) {
  constructor(failure: TransferError) : this(failure, System.nanoTime())
}
