/*
 * Event with a result code and the affected object handle, if known.
 */
package canon

data class ObjectInfoChangedEvent(override val code: Int, val handle: Long?) : ResultCode {
    override fun toString(): String = "ObjectInfoChanged(code=$code, handle=$handle)"
}
