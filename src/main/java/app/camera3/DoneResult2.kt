/*
 * A delete outcome with the removed ids, the failure count and the refresh flag, printed as Done.
 */
package app.camera3

internal data class DoneResult2(
    val deletedIds: Set<Long>,
    val failedCount: Int,
    val refreshRequired: Boolean
) : DeleteStatus {
    override fun toString(): String =
        "Done(deletedIds=$deletedIds, failedCount=$failedCount, refreshRequired=$refreshRequired)"
}
