package app.ui.transfer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Body of the update-checking dialog: a spinner and the "checking" text.
 */
object UpdateDialogConfirmLabel {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFFFF8800))
            Spacer(modifier = Modifier.width(12.dp))
            Text(text = "正在检查更新...", fontSize = 14.sp, color = Color(0xFF8B4513))
        }
    }
}
