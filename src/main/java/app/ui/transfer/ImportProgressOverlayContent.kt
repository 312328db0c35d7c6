/*
 * Wraps MtpImportProgressContent in a dark, rounded, raised card at the top of a padded,
 * full-width box. The AnimatedVisibilityScope receiver means it can only be called inside
 * AnimatedVisibility content, so the caller animates showing and hiding. progress and onDismiss
 * pass straight through unchanged.
 */
package app.ui.transfer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.mtp.importer.ImportState

/**
 * 导入进度条浮窗
 */
@Composable
fun AnimatedVisibilityScope.ImportProgressOverlayContent(
    progress: ImportState,
    onDismiss: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xE6212121)),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            MtpImportProgressContent(progress, onDismiss)
        }
    }
}
