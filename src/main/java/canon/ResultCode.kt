/*
 * Gives the result records here one read-only integer code property.
 */
package canon

interface ResultCode {
    val code: Int
}
