/*
 * Draws a white 16 sp trash glyph centered in a box that fills all the space the column gives it.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.TrashIconContent() {
    // fillMaxSize with Center alignment places the glyph in the middle on both axes.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text("🗑", color = Color.White, fontSize = 16.sp)
    }
}
