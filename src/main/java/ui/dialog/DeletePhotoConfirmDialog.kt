package ui.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import app.camera.cache.GridPhotoItem
import com.example.paimalink.ui.screen.GalleryTopBarContent

/**
 * Asks before deleting the shown photo; confirm hands the photo to [onConfirm] (disabled without one).
 */
@Composable
fun DeletePhotoConfirmDialog(
    showDialog: Boolean,
    currentPhotoItem: GridPhotoItem?,
    onDismiss: () -> Unit,
    onConfirm: (GridPhotoItem) -> Unit,
) {
    if (!showDialog) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { GalleryTopBarContent(4, currentPhotoItem, onConfirm).invoke(currentComposer, 0) },
        dismissButton = { Button(onClick = onDismiss) { CancelLabel() } },
        text = { DeletePhotoConfirmContent(currentPhotoItem) },
    )
}
