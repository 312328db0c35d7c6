/*
 * Shows a clickable card for a booth template: a thumbnail of the given file, shaped to the
 * template's background proportions, above a centred caption with the template name and frame
 * count.
 */
package privario

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.booth.BoothTemplate
import image.Thumbnail
import java.io.File

@Composable
fun TemplateCard(
    template: BoothTemplate,
    imageFile: File,
    onClick: () -> Unit,
) {
    // The height is floored at 1 so a zero height cannot divide by zero; for example, 1200 by 1800
    // gives about 0.667.
    val aspectRatio = template.backgroundWidth.toFloat() / template.backgroundHeight.coerceAtLeast(1)
    Card(onClick = onClick) {
        // The ratio is clamped to 0.3 to 3, so a zero-width or extreme background still gets a
        // positive, usable thumbnail box.
        Thumbnail(
            imageFile,
            template.name,
            Modifier.fillMaxWidth().aspectRatio(aspectRatio.coerceIn(0.3f, 3f)),
            ContentScale.Fit,
        )
        Text(
            "${template.name}  ${template.frames.size} 张",
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
