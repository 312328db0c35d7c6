/*
 * Result of a USB transaction that holds a response code, an optional data payload and integer
 * parameters, with equality based on array contents.
 */
package usb.transport

class UsbTransactionResult(val responseCode: Int, val data: ByteArray? = null, val params: IntArray = IntArray(0)) {
    /**
     * isOk is true only when the response code is 0x2001.
     */
    val isOk: Boolean get() = responseCode == 0x2001
    /**
     * Arrays are compared by content, not by reference; two results with null data count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UsbTransactionResult) return false
        return responseCode == other.responseCode &&
                data.contentEquals(other.data) &&
                params.contentEquals(other.params)
    }
    override fun hashCode(): Int {
        var result = responseCode
        // A null payload contributes 0, which keeps the hash consistent with equals.
        result = 31 * result + (data?.contentHashCode() ?: 0)
        result = 31 * result + params.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "UsbTransactionResult(" +
                "responseCode=" + responseCode +
                ", data=" + data.contentToString() +
                ", params=" + params.contentToString() +
                ")"
    }
}
