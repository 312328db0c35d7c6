/*
 * Event with a result code, the changed property and an optional new value.
 */
package canon

data class PropertyChangedEvent(override val code: Int, val property: Int, val value: Long?) : ResultCode {
    override fun toString(): String = "PropertyChanged(code=$code, property=$property, value=$value)"
}
