/*
 * Labels a retake button with the one-based photo number, so index 0 is shown as 1.
 */
package privario

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RetakeLabel(index: Int) {
    Text("第 ${index + 1} 张")
}
