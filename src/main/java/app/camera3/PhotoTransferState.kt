/*
 * Counts submitting, queued and uploading photos; transfers are pending when the sum is positive.
 */
package app.camera3

data class PhotoTransferState(
    val submitting: Int,
    val queued: Int,
    val uploading: Int,
    val progress: Float?,
    val failed: Boolean
) {
    fun hasPendingTransfers(): Boolean = submitting + queued + uploading > 0
}
