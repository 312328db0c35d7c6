/*
 * Composable that draws a fixed Chinese caption in white inside a row, for use as dialog button
 * content.
 */
package ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.CancelLabel() {
    Text("取消", color = Color.White)
}
