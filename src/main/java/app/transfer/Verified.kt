/*
 * Remembers the size, modification time and digest of a file whose hash matched.
 */
package app.transfer

data class Verified(val size: Long, val modified: Long, val digest: String)
