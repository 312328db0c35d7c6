/*
 * Supplies a bold 15sp text label for the album-picking button, written as content for a
 * Row-scoped slot such as a button body.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val AlbumButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "从相册选择",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}
