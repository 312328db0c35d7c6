/*
 * Emits the bold 13sp label for the stop-service button. It is invoked directly from a button's
 * row content and receives that RowScope.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// 传输对话框中"停止服务"按钮的文字
object ProgressLambdaBodyP {
    @Composable
    operator fun invoke(this_row: RowScope) {
        Text("停止服务", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
