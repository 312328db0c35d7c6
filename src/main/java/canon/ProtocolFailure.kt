/*
 * Transfer result for a failure, giving a phase name and response code.
 */
package canon

data class ProtocolFailure(val phase: String, val responseCode: Int) : TransferResult()
