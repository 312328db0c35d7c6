package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The exit-confirm dialog's confirm button label (as ExitConfirmDialog shows it).
val ResultLambdaBodyF: @Composable RowScope.() -> Unit = {
    Text("确定")
}
