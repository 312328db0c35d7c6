/*
 * Adds two Ints, wrapping on overflow; PLUS is a shared instance.
 */
package app.camera

class PlusIntFunction : (Int, Int) -> Int {
    override fun invoke(first: Int, second: Int): Int = first + second

    companion object {
        val PLUS = PlusIntFunction()
    }
}
