/*
 * Holds a filename split into its base name and extension.
 */
package app.photo.util

data class FilenameParts(val nameWithoutExtension: String, val extension: String)
