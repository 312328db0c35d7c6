/*
 * Shows a fixed text label at 16sp, medium weight, inside a Row, and takes no parameters or state.
 */
package app.transfer3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable fun RowScope.OfficialWebsiteLabel() {
    Text("官网", fontSize = 16.sp, fontWeight = FontWeight.Medium)
}
