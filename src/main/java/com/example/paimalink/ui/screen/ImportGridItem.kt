/*
 * Draws the footer cell of the photo grid. It shows a small spinner while more items load,
 * otherwise a tap-to-load-more button when retrying is allowed and no import is running, otherwise
 * an empty padded box.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyGridItemScope.ImportGridItem(
    isLoadingMore: Boolean,
    canRetryLoad: Boolean,
    isImporting: Boolean,
    loadMore: () -> Unit
) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // isLoadingMore takes priority, so the spinner shows even when canRetryLoad is
                    // true. When neither branch is taken, the Box still keeps its 16 dp padding.
                    if (isLoadingMore) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color(0xFFFF8800)
                        )
                    } else if (canRetryLoad && !isImporting) {
                        // loadMore is passed straight through, and the button disappears while
                        // isImporting is true.
                        TextButton(onClick = loadMore) {
                            Text("点击加载更多")
                        }
                    }
                }
}
