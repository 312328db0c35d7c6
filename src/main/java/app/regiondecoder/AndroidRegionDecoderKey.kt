/*
 * A stateless key type: every instance equals every other, all share one hash code, and each
 * prints as AndroidRegionDecoder.
 */
package app.regiondecoder

class AndroidRegionDecoderKey {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return other != null && AndroidRegionDecoderKey::class.java == other.javaClass
    }

    override fun hashCode(): Int {
        return AndroidRegionDecoderKey::class.hashCode()
    }

    override fun toString(): String {
        return "AndroidRegionDecoder"
    }
}
