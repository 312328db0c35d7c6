package transfer

import androidx.compose.runtime.State

/** Plain reads of Compose state for the Java suppliers (StateSupplier's default kind). */
object StateReaders {
    /** The fraction a progress state starts from. */
    @JvmField
    val defaultValue: Float = 0f

    @JvmStatic
    fun readValue(state: State<*>): Any? = state.value
}
