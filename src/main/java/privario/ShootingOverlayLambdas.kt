package privario

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The overlay singletons of ShootingScreenLambdas and TemplatePickerLambdas (their first lambdas). */
object ShootingOverlayLambdas {
    // 拍摄中遮罩（ShootingScreen 的第一个单例）
    @JvmField
    val shootingOverlay: @Composable () -> Unit = { CapturingOverlay() }

    // 模板为空时“重新加载”按钮的内容（TemplatePickerScreen 的 EmptyTemplates）
    @JvmField
    val templatePickerOverlay: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null)
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "重新加载", fontSize = 16.sp)
    }
}
