package image

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import java.io.File

/** An image file (a cached template background) shown with coil. */
@Composable
fun Thumbnail(file: File, contentDescription: String?, modifier: Modifier, contentScale: ContentScale) {
    AsyncImage(model = file, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
}
