package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Content of the confirm button in the transfer dialogs. */
internal object ButtonTextLambda {
    /**
     * As a RowScope extension it can only be called inside row-scoped button content.
     */
    @Composable
    fun RowScope.ButtonText() = Text("确定", fontSize = 14.sp, fontWeight = FontWeight.Bold)

}
