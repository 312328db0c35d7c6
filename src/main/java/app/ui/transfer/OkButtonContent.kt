/*
 * A stateless composable object that is invoked with the button's RowScope and emits a single
 * white Text.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * MTP 导入进度浮层中 TextButton 的"知道了"文字（白色）。
 */
object OkButtonContent {
    @Composable
    operator fun invoke(this_row: RowScope) {
        Text("知道了", color = Color.White)
    }
}
