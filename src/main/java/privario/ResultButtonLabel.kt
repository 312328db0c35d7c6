/*
 * Renders one fixed bold 16sp text label; it takes no parameters and holds no state.
 */
package privario

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun ResultButtonLabel() {
    Text("再来一张", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
