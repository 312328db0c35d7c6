/*
 * Composable row content that shows one bold 16sp text label, for use inside a button's RowScope.
 */
package privario

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val RetakeButtonContent: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("重拍全部", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
