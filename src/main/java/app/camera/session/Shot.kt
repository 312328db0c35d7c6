/*
 * Pairs a name with a time; assignName matches pending entries by equality.
 */
package app.camera.session

data class Shot(val name: String, val time: Long)
