/*
 * Immutable description of one camera property entry; width defaults to 2, writable to true.
 */
package app.camera.session

import camera.ptp.CameraProperty

data class FieldSpec(
    val id: CameraProperty,
    val label: String,
    val listCode: Int,
    val valueCode: Int,
    val width: Int = 2,
    val writable: Boolean = true
)
