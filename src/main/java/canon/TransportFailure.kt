/*
 * Transfer result for a failure, giving a phase name and reason text.
 */
package canon

data class TransportFailure(val phase: String, val reason: String) : TransferResult()
