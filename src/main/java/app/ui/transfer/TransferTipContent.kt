/*
 * Shows one small blue hint that asks the user to configure FTP network transfer in the camera and
 * connect with the parameters shown above it.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object TransferTipContent {
    /**
     * The invoke operator lets callers write TransferTipContent(scope) like a composable function
     * call.
     */
    @Composable
    operator fun invoke(contentColumnScope: ColumnScope) {
        // 提示
        Text(
            text = "请在相机中配置FTP网络传输，使用上述参数连接",
            modifier = Modifier.padding(8.dp),
            color = Color(0xFF1976D2),
            fontSize = 11.sp
        )
    }
}
