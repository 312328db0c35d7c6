/*
 * Predicate over UploadTask that accepts a task whose id is in ids, whatever mode.
 */
package app.camera3

internal class UploadIdFilter(val mode: Int, val ids: Set<String>) : (UploadTask) -> Boolean {
    override fun invoke(task: UploadTask): Boolean = when (mode) {
        0 -> task.id in ids
        else -> task.id in ids
    }
}
