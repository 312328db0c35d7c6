/*
 * Shows fixed instructions for a USB error dialog: a message, a bold heading and a numbered list
 * of steps. They are stacked in a Column with 12 dp and 8 dp spacers and take no parameters or
 * state.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * USB 通信错误对话框的静态说明内容。
 */
val UsbErrorContentLambda: @Composable () -> Unit = {
    Column {
        Text(
            text = "USB通信发生错误，自动恢复失败。",
            color = Color(4287317267),
            fontSize = 14.sp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "请按以下步骤操作：",
            color = Color(4287317267),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The four steps are one string split by \n, so they render as a single Text. It uses the
        // same colour as the lines above, at alpha 0.8.
        Text(
            text = "1. 拔出USB数据线\n2. 等待3秒\n3. 重新插入USB数据线\n4. 点击下方「已重连」按钮",
            color = Color(4287317267).copy(alpha = 0.8F),
            fontSize = 13.sp,
        )
    }
}
