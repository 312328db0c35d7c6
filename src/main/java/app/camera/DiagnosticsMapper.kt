/*
 * Maps one value according to a fixed variant: 0 describes a transaction record at nowMs, 1
 * returns nowMs, 2 tests a map entry's age, and any other variant restamps a stored record with
 * nowMs.
 */
package app.camera

import androidx.appcompat.widget.SecurePairingStore
import app.store.StoredRecord
import usb.transport.TransactionRecord

class DiagnosticsMapper(
    private val nowMs: Long,
    private val variant: Int
) : (Any?) -> Any? {

    /**
     * This constructor always selects variant 2, the age check.
     */
    constructor(nowMs: Long, owner: SecurePairingStore) : this(nowMs, 2)

    override fun invoke(value: Any?): Any? {
        return when (variant) {
            0 -> (value as TransactionRecord).describe(nowMs)
            1 -> nowMs
            2 -> {
                // True when the entry's timestamp is at least one day old
                val entry = value as Map.Entry<*, *>
                nowMs - (entry.value as Number).toLong() >= 86400000L
            }
            else -> (value as StoredRecord).copy(timestampMs = nowMs)
        }
    }
}
