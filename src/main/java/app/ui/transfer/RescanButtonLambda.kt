package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 按钮文字：重新扫码。 */
val RescanButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "重新扫码",
        color = Color(4294936576),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}
