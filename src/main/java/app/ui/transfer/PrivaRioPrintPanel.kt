/*
 * Builds the print section: a status line, a copies stepper, the main print button and a hint that
 * depends on the stage. The stage held in panel drives both the button label, through
 * PrintButtonContent, and the hint. Copy changes and print taps go back through the two callbacks
 * instead of being applied here.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.booth.PrintStage
import app.pages.PrivaRioPrintPanelState as PrintPanelState

@Composable
internal fun PrivaRioPrintPanel(
    panel: PrintPanelState,
    onCopiesChange: (Int) -> Unit,
    onPrint: () -> Unit,
) {
    // The stage is read once, so the button label and the hint below always describe the same
    // stage within one composition.
    val status = panel.stage
    val canPrint = false
    Text("未配置云打印", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = { onCopiesChange(panel.copies - 1) },
            enabled = false,
        ) {
            Text("−", fontSize = 20.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text("${panel.copies} 份", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("打印数量", fontSize = 12.sp)
        }
        Spacer(Modifier.width(12.dp))
        OutlinedButton(
            onClick = { onCopiesChange(panel.copies + 1) },
            enabled = false,
        ) {
            Text("+", fontSize = 20.sp)
        }
    }
    Spacer(Modifier.height(12.dp))
    Button(
        onClick = onPrint,
        enabled = canPrint,
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
    ) { PrintButtonContent(status) }
    // READY and FAILED use panel.errorMessage when it is non-null and fall back to fixed text
    // otherwise. The other stages always use fixed text.
    val hint = when (status) {
        PrintStage.READY -> panel.errorMessage ?: "请先绑定有效账号并配置打印预设"
        PrintStage.QUEUED -> "照片已保存在本机队列"
        PrintStage.UPLOADING -> "正在安全上传，请保持网络连接"
        PrintStage.ACCEPTED -> "已提交打印，请稍候取片"
        PrintStage.CLAIMED -> "已提交打印，等待打印电脑领取"
        PrintStage.PRINTED -> "打印电脑已接收，请到打印机处取片"
        PrintStage.FAILED -> panel.errorMessage ?: "提交失败，成片已保留，可稍后重试"
    }
    // Every fallback text is non-empty, so the hint and its spacer are skipped only when
    // errorMessage is an empty string in READY or FAILED.
    if (hint.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        // Only FAILED uses the error colour; every other stage is gray, including READY when it
        // shows an error message.
        Text(
            hint,
            fontSize = 12.sp,
            color = if (status == PrintStage.FAILED) MaterialTheme.colorScheme.error else Color.Gray,
        )
    }
}
