package image.util

/** Returns the current time in milliseconds since January 1, 1970. */
class CurrentTimeProvider {
    companion object {
        /**
         * JvmField exposes the lambda to Java as a static field, with no getter.
         */
        @JvmField
        val instance: () -> Long = { System.currentTimeMillis() }
    }
}
