/*
 * Transfer result for success, holding the bytes the transfer returned.
 */
package canon

data class Success(val data: ByteArray) : TransferResult()
