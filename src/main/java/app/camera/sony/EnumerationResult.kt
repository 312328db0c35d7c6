/*
 * Holds the objects found by a directory walk, together with how many directories were skipped and
 * the last one skipped.
 */
package app.camera.sony

data class SonyPtpMtpEnumerationResult(
    val objects: List<LibraryObject>,
    val skippedDirectories: Int,
    val lastSkippedDirectory: Long
)
