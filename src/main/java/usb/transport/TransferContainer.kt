/*
 * Holds one transfer container's type, code and payload; toString prints the payload bytes, not
 * the array reference.
 */
package usb.transport

/**
 * Container 数据：type、code 与 payload。
 */
internal data class TransferContainer(
    val type: Int,
    val code: Int,
    val payload: ByteArray,
) {
    override fun toString(): String =
        "Container(type=$type, code=$code, payload=${payload.contentToString()})"
}
