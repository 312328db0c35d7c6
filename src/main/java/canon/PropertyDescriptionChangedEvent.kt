/*
 * Event with a result code and the optional property whose description changed.
 */
package canon

data class PropertyDescriptionChangedEvent(override val code: Int, val property: Int?) : ResultCode {
    override fun toString(): String = "PropertyDescriptionChanged(code=$code, property=$property)"
}
