package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// The load-mode dialog's full-load button label (LoadModeContent shows the same text inline).
val ResultLambdaBodyD: @Composable RowScope.() -> Unit = {
    Text(text = "全量加载", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
