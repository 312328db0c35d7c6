/*
 * Supplies the current wall-clock time in milliseconds as a function object.
 */
package app.channel

internal object CurrentTimeSupplier : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
