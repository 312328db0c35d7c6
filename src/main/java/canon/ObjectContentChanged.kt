/*
 * Content-change event holding an object handle and a rating, which parseEvents sets only when it
 * reads a value in 0..5.
 */
package canon

data class ObjectContentChanged(
    override val code: Int,
    val handle: Long,
    val rating: Int?,
) : ResultCode
