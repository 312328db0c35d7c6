/*
 * Wraps a single untyped value, which may be null.
 */
package app.camera2

data class LibraryWindowResult(val value: Any?)
