/*
 * Draws the info strip for a large image: the formatted file size, an optional line with the
 * directory path and a local marker, up to five rating stars, and a row with position, filename,
 * an optional tag and an import button. Displayed values come from the photo item, plain
 * constructor values and MutableState holders owned by the caller. Because the holders' values are
 * read during composition, writes to them recompose the strip. The import button's click handler
 * is an ImportActionHandler remembered per controller, repository, image and id, and it is given
 * the favorite, selected and loading state holders.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.transfer3.PhotoCacheManager
import kotlinx.coroutines.CoroutineScope
import app.camera.cache.GridPhotoItem
import app.photo.util.PhotoUtils

/**
 * Most parameters are plain values fixed at construction. The MutableState ones are shared with
 * the caller, and reading their value inside invoke makes the overlay recompose when they change.
 */
internal class LargeImageInfoOverlayContent(
    private val image: GridPhotoItem,
    private val fileSize: MutableState<Long>,
    private val isLocal: Boolean,
    private val index: Int,
    private val total: Int,
    private val canToggle: Boolean,
    private val controller: CoroutineScope,
    private val repository: PhotoCacheManager,
    private val imageId: String,
    private val tagText: MutableState<String>,
    private val isFavorite: MutableState<Boolean>,
    private val selectedState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            Arrangement.Top,
            Alignment.CenterHorizontally
        ) {
            val image2 = this@LargeImageInfoOverlayContent.image
            // fileSize is read on every composition, so any later write to it re-renders this
            // line.
            Text(
                PhotoUtils.formatSize(fileSize.value),
                modifier = Modifier.padding(bottom = 2.dp),
                color = Color(0xFFE0E0E0),
                fontSize = 10.sp
            )
            val identity = image2.identity
            val rating = image2.rating
            if (identity != null) {
                val label = identity.directoryPath
                // Example: directoryPath "DCIM/Camera" with isLocal true yields "DCIM/Camera ·
                // 本地记录". A blank path with isLocal false yields an empty string, and the Text
                // below is skipped.
                val infoText = listOfNotNull(
                    if (label.isNullOrBlank()) null else label,
                    if (isLocal) "本地记录" else null
                ).joinToString(" · ")
                if (infoText.isNotEmpty()) {
                    Text(
                        infoText,
                        color = Color(0xFFE0E0E0),
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
            // Ratings of zero or below draw no row. A rating of 7 draws five stars because of the
            // cap below.
            if (rating > 0) {
                Row(
                    Modifier.padding(bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // At most five stars are drawn
                    val limit = rating.coerceAtMost(5)
                    for (i2 in 1..limit) {
                        Icon(
                            Icons.Default.Star,
                            null,
                            Modifier.size(16.dp),
                            tint = Color(0xFFFFD700)
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // index is zero-based, so index 0 of 12 shows as "1/12 - name".
                val format = "${index + 1}/$total - ${image2.filename}"
                Text(
                    format,
                    modifier = Modifier.padding(end = 6.dp).weight(1f),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                if (tagText.value.isNotEmpty()) {
                    Text(
                        "• " + tagText.value,
                        color = Color(0xFFB0B0B0),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
                // Keyed on these four values, so the handler is rebuilt only when one of them
                // changes. The three state holders are passed in but are not keys, so replacing
                // one of them alone would not rebuild the handler.
                val onClick = remember(controller, repository, image2, imageId) {
                    ImportActionHandler(
                        controller,
                        imageId,
                        repository,
                        image2,
                        isFavorite,
                        selectedState,
                        loadingState
                    )
                }
                // Clickable only when isFavorite is currently true and canToggle is set. Otherwise
                // the import icon is shown disabled.
                IconButton(
                    onClick = onClick,
                    modifier = Modifier.padding(start = 6.dp).size(28.dp),
                    enabled = isFavorite.value && canToggle,
                    content = ScreenIcons.importIcon
                )
            }
        }
    }
}
