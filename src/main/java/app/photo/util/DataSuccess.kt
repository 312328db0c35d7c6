/*
 * Holds a successful parse result, printed as Success(data=...).
 */
package app.photo.util

/**
 * 成功结果
 */
data class DataSuccess<T>(val data: T) : ParseResult<T>() {
    override fun toString(): String = "Success(data=$data)"
}
