/*
 * Draws a corner badge over a photo, with a large and a thumbnail variant, showing that photo's
 * upload state or else the student's color. Both badges read the photo's PhotoTransferState
 * through rememberPhotoTransferState, which narrows the manager's progressFlow map to one key.
 * They also call rememberSuccessPulse, which watches the same flow and turns true for 1500 ms
 * after pending transfers end without failure. Color and label follow one priority order: pending,
 * then failed, then the success pulse, then the student. TransferRing draws the progress ring, and
 * statusText builds the pending label.
 */
package app.ui.transfer

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera3.PhotoTransferState
import app.camera3.UploadQueueManager
import app.color.ColorPalette
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Unified thumbnail/list badge that shows BOTH the per-photo upload queue
 * state AND the assigned student's color in a single composite badge.
 *
 * The color of the badge:
 * - Student's color when idle
 * - Orange while uploading or queued
 * - Error tint when the most-recent transfer failed
 * - Brief success green right after completion
 *
 * While a transfer is active, a small Material3 CircularProgressIndicator
 * is drawn next to the status label.
 */

private val uploadingColor = Color(0xFFFF8800)
private val errorColor = Color(0xFFE53935)
private val successColor = Color(0xFF4CAF50)

@Composable
fun BoxScope.UploadStateBadgeLarge(
    photoKey: String,
    studentNumber: Int?,
    uploadManager: UploadQueueManager
) {
    // Null when progressFlow has no entry for photoKey.
    val counts by rememberPhotoTransferState(photoKey, uploadManager)
    val justCompleted = rememberSuccessPulse(photoKey, uploadManager)

    // Order matters: a state that is both pending and failed shows orange, because
    // hasPendingTransfers() is checked first.
    val accentColor = when {
        counts?.hasPendingTransfers() == true -> uploadingColor
        counts?.failed == true -> errorColor
        justCompleted -> successColor
        studentNumber != null -> ColorPalette.colorFor(studentNumber)
        else -> uploadingColor // upload only, no student
    }
    // Called before the early return below, so the animation state persists through compositions
    // where the badge is hidden.
    val animatedColor by animateColorAsState(
        targetValue = accentColor.copy(alpha = 0.92f),
        label = "upload_badge_color"
    )

    // The badge is hidden only when there is no transfer entry, no student and no active pulse.
    if (counts == null && studentNumber == null && !justCompleted) return

    Row(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(8.dp)
            .background(
                color = animatedColor,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // TransferRing draws nothing unless uploading > 0, so the spacer uses the same check to
        // avoid a gap beside a missing ring.
        if (counts?.hasPendingTransfers() == true) {
            TransferRing(counts = counts!!, sizeDp = 16.dp, strokeWidthDp = 2.dp)
            if (counts!!.uploading > 0) {
                Spacer(modifier = Modifier.width(8.dp))
            }
        }
        val statusLabel = when {
            counts?.hasPendingTransfers() == true -> statusText(counts!!, short = false)
            counts?.failed == true -> "上传失败，请重新点数字"
            // With no student and no pending or failed state, this shows the completion text even
            // after the pulse has ended.
            justCompleted || studentNumber == null -> "上传完成"
            else -> "已上传 $studentNumber 张"
        }
        Text(
            text = statusLabel,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun BoxScope.UploadStateBadgeThumb(
    photoKey: String,
    studentNumber: Int?,
    uploadManager: UploadQueueManager
) {
    val counts by rememberPhotoTransferState(photoKey, uploadManager)
    val justCompleted = rememberSuccessPulse(photoKey, uploadManager)

    if (counts == null && studentNumber == null && !justCompleted) return

    // Unlike the large badge, this has no orange fallback: with no student it uses colorFor(1).
    val badgeColor = when {
        counts?.hasPendingTransfers() == true -> uploadingColor
        counts?.failed == true -> errorColor
        justCompleted -> successColor
        else -> ColorPalette.colorFor(studentNumber ?: 1)
    }

    Row(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(4.dp)
            .background(
                color = badgeColor,
                shape = RoundedCornerShape(4.dp)
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Ring and spacer share one condition here, so a queued-only state shows just the text.
        if (counts?.hasPendingTransfers() == true && counts!!.uploading > 0) {
            TransferRing(counts = counts!!, sizeDp = 10.dp, strokeWidthDp = 1.5.dp)
            Spacer(modifier = Modifier.width(4.dp))
        }
        val statusText = when {
            counts?.hasPendingTransfers() == true -> statusText(counts!!, short = true)
            counts?.failed == true -> "!"
            // A null studentNumber falls through to "OK" either way, so the badge still shows text
            // when visible only because of a transfer entry.
            justCompleted && studentNumber == null -> "OK"
            else -> studentNumber?.toString() ?: "OK"
        }
        Text(
            text = statusText,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
@JvmName("TransferRing")
fun TransferRing(
    counts: PhotoTransferState,
    sizeDp: androidx.compose.ui.unit.Dp,
    strokeWidthDp: androidx.compose.ui.unit.Dp
) {
    // Drawing only during an active upload keeps submitting or queued states without a ring.
    if (counts.uploading <= 0) return
    val progress = counts.progress
    val trackColor = Color.White.copy(alpha = 0.30f)
    // Known byte progress gives a determinate ring with no gap between arc and track; null
    // progress uses the spinner.
    if (progress != null) {
        CircularProgressIndicator(
            progress = { progress },
            modifier = Modifier.size(sizeDp),
            color = Color.White,
            strokeWidth = strokeWidthDp,
            trackColor = trackColor,
            gapSize = 0.dp
        )
    } else {
        // Indeterminate spinner while no byte progress is known yet
        CircularProgressIndicator(
            modifier = Modifier.size(sizeDp),
            color = Color.White,
            strokeWidth = strokeWidthDp,
            trackColor = trackColor
        )
    }
}

@Composable
fun rememberPhotoTransferState(
    photoId: String,
    uploadManager: UploadQueueManager
): State<PhotoTransferState?> {
    // Remembered per key and manager so the flow is not rebuilt on every recomposition.
    // distinctUntilChanged skips emissions where this photo's entry compares equal, such as
    // changes to other photos.
    val countsFlow = remember(photoId, uploadManager) {
        uploadManager.progressFlow
            .map { it[photoId] }
            .distinctUntilChanged()
    }
    // The initial value is read synchronously from progressFlow.value, so the first frame already
    // shows the current entry. countsFlow as a key restarts the producer whenever the flow is
    // rebuilt.
    return produceState<PhotoTransferState?>(
        initialValue = uploadManager.progressFlow.value[photoId],
        countsFlow
    ) {
        countsFlow.collect { value = it }
    }
}

@Composable
fun rememberSuccessPulse(
    photoId: String,
    uploadManager: UploadQueueManager
): Boolean {
    // Keyed like the effect below, so a new photo starts with the pulse off.
    var show by remember(photoId, uploadManager) { androidx.compose.runtime.mutableStateOf(false) }
    LaunchedEffect(photoId, uploadManager) {
        // previous starts null, so the first emission can never count as a completion.
        var previous: PhotoTransferState? = null
        // Example: previous pending and current null gives a completion; previous pending and
        // current failed does not.
        uploadManager.progressFlow.map { it[photoId] }.collect { current ->
            val justCompleted = previous != null &&
                previous!!.hasPendingTransfers() &&
                !(current?.hasPendingTransfers() ?: false) &&
                current?.failed != true
            if (justCompleted) {
                show = true
                // The delay runs inside collect, so later updates are processed only after the
                // 1500 ms pulse ends.
                kotlinx.coroutines.delay(1500)
                show = false
            }
            // Updated after the pulse, so the next emission is compared with the value that
            // triggered it.
            previous = current
        }
    }
    return show
}

fun statusText(state: PhotoTransferState, short: Boolean): String {
    // Counts every transfer that has not started uploading.
    val pending = state.submitting + state.queued
    // Example: progress 0.456 becomes 45. The clamp keeps the value within 0–100 even if progress
    // is outside 0..1.
    val pct = if (state.progress != null) (state.progress!! * 100).toInt().coerceIn(0, 100) else null
    return buildString {
        // Example: uploading 1, progress 0.5, queued 2, short false gives "上传中 50%（还有 2 个排队）";
        // with short true it gives "50%".
        if (state.uploading > 0 && pct != null) {
            // Active transfer with byte progress
            if (short) {
                append("${pct}%")
            } else {
                append("上传中 $pct%")
                if (pending > 0) append("（还有 $pending 个排队）")
            }
        } else if (state.uploading > 0) {
            // Active, but no byte progress reported yet
            if (short) {
                append("传输")
            } else {
                append("上传中")
                if (pending > 0) append("（还有 $pending 个排队）")
            }
        } else if (short) {
            // The short form shows only a fixed queue marker, whatever the pending count.
            append("队列")
        } else {
            // Only submitting + queued, nothing currently uploading.
            if (pending > 1) append("$pending 个排队中")
            else append("已加入队列")
        }
    }
}
