/*
 * Draws a single centred line of small white, medium-weight text for the live camera mode. It
 * takes no parameters and holds no state, so it always shows the same hint.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.CameraModeHintCard() {
    // Declared on ColumnScope, so it can only be called inside a Column. The box fills that
    // column's width, which lets Center alignment centre the text across it.
    Box(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Sony相机实时模式：拍照后自动获取",
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
