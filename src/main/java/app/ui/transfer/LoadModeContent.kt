/*
 * Renders the photo-loading choice panel for a storage device, with a quick-load button labelled
 * from photoCount, a slider that picks that count between 10 and 200, a full-load button and a
 * close button. It holds no state: photoCount comes in from the caller and each slider move is
 * reported through onCountChange, so the slider only moves when the caller feeds the new count
 * back. Each button just forwards to its own callback.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoadModeContent(
    storagePath: String,
    onLoadClick: () -> Unit,
    onResetClick: () -> Unit,
    onCloseClick: () -> Unit,
    photoCount: Int,
    onCountChange: (Int) -> Unit
) {
    Column(
    ) {
        // The storage path is shown exactly as given, with no shortening, so a long path wraps
        // inside the column.
        Text(
            text = "存储设备: $storagePath",
            color = Color(0xFF8B4513),
            fontSize = 14.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "请选择照片加载模式:",
            color = Color(0xFF8B4513).copy(alpha = 0.8f),
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Button(
                onClick = onLoadClick,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF8800))
            ) { with(LoadModeButtonContent(photoCount)) { Content() } }
            Spacer(modifier = Modifier.height(8.dp))
            Column(
            ) {
                Text(
                    text = "拖动调整快速加载的照片数量",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = Color(0xFF8B4513).copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                // With valueRange 10..200 and steps = 37, the track has 37 inner stops plus both
                // ends, so 39 positions spaced (200 − 10) / 38 = 5 apart, and the reported counts
                // are 10, 15, 20 … 200.
                Slider(
                    value = photoCount.toFloat(),
                    // the slider works in floats, the count is kept as an Int
                    onValueChange = { onCountChange(it.toInt()) },
                    valueRange = 10f..200f,
                    steps = 37,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFFFF8800),
                        activeTrackColor = Color(0xFFFF8800)
                    )
                )
                // The end labels repeat the slider bounds, so the hard-coded 10 and 200 texts must
                // change whenever valueRange changes.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "10",
                        color = Color(0xFF8B4513).copy(alpha = 0.6f),
                        fontSize = 11.sp
                    )
                    // Shows photoCount as passed in, so it follows the caller's state rather than
                    // the thumb position.
                    Text(
                        text = "$photoCount 张",
                        color = Color(0xFFFF8800),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "200",
                        color = Color(0xFF8B4513).copy(alpha = 0.6f),
                        fontSize = 11.sp
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The full-load button is wired to onResetClick, not onLoadClick, so what a full load
            // does is left to the caller.
            Button(
                onClick = onResetClick,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFCC6600))
            ) {
                Text(text = "全量加载", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The grey close button forwards to onCloseClick, and its label comes from
            // UnloadButtonLabel invoked with that object as receiver.
            Button(
                onClick = onCloseClick,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFCCCCCC))
            ) {
                with(UnloadButtonLabel) { invoke() }
            }
        }
    }
}
