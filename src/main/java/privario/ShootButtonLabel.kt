/*
 * Holds a fixed bold 22sp label as RowScope content, ready to pass as a Button's content lambda.
 */
package privario

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val ShootButtonLabel: @Composable RowScope.() -> Unit = {
    Text("拍摄", fontSize = 22.sp, fontWeight = FontWeight.Bold)
}
