/*
 * Returns a BoxScope content lambda, the same shape AdaptiveTwoPane takes for its main pane. It
 * shows a bitmap centred on a padded surfaceVariant background.
 */
package privario

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// Main pane of the result screen: the finished picture, or a spinner while it is not ready.
internal fun resultPreviewContent(
    bitmap: Bitmap?
): @Composable BoxScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        // A recycled bitmap can no longer be drawn, so it is handled like a missing one. The
        // spinner stays until a live bitmap arrives.
        if (bitmap == null || bitmap.isRecycled) {
            CircularProgressIndicator()
        } else {
            // Fit scales the whole picture into the padded box and keeps its aspect ratio, leaving
            // empty bands instead of cropping.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "成片预览",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}
