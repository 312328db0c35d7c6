/*
 * Exposes the monotonic System.nanoTime clock as a plain function value.
 */
package app.camera.sony

internal object NanoTimeSource : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
