/*
 * Holds a successful value as an ImportResult; its toString prints Ok(value=…).
 */
package app.camera3

data class OkResult<out T>(val value: T) : ImportResult<T> {
        override fun toString() = "Ok(value=$value)"
    }
