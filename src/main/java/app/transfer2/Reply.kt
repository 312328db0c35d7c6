/*
 * Holds a reply whose equality, hash and string form all use the byte array's contents, so two
 * replies carrying equal bytes compare equal.
 */
package app.transfer2

import java.util.Arrays

class Reply(val status: Int, val contentType: String, val bytes: ByteArray, val mac: String?) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Reply) return false

    if (status != other.status) return false
    if (contentType != other.contentType) return false
    // contentEquals compares the elements, not the array references.
    if (!bytes.contentEquals(other.bytes)) return false
    if (mac != other.mac) return false

    return true
  }

  override fun hashCode(): Int {
    var result = status
    result = 31 * result + contentType.hashCode()
    result = 31 * result + bytes.contentHashCode()
    // A null mac adds 0 to the hash.
    result = 31 * result + (mac?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String =
    "Reply(status=$status, contentType=$contentType, bytes=${Arrays.toString(bytes)}, mac=$mac)"
}
