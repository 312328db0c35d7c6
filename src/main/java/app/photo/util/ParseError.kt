/*
 * Error result carrying a message and a numeric code.
 */
package app.photo.util

data class ParseError(val message: String, val code: Int) : ParseResult<Nothing>() {
    /**
     * Prints as "Error(...)" in place of the data class default name.
     */
    override fun toString(): String = "Error(message=$message, code=$code)"
}
