package app.photo.util

import java.io.File

/**
 * A partial download at [outputPath] can be resumed when the file is there, holds some bytes and
 * no more than the [expectedSize] of the whole photo.
 */
fun checkResumable(outputPath: String, expectedSize: Int): Boolean {
    val file = File(outputPath)
    return file.isFile && file.length() in 1..expectedSize.toLong()
}
