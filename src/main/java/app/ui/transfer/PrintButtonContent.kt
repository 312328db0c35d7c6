/*
 * Maps a PrintStage to the label of the central print button. A small subtitle is stacked under
 * the label only in the READY stage.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.booth.PrintStage

/** 中央打印按钮文案（排队 / 上传 / 已提交 / 重试）。 */
@Composable
internal fun RowScope.PrintButtonContent(stage: PrintStage) {
    // Because this when is used as a value, it must cover every stage, so a new stage will not
    // compile until it gets a label here. ACCEPTED and CLAIMED share one text.
    val label = when (stage) {
        PrintStage.READY -> "打印"
        PrintStage.QUEUED -> "正在排队…"
        PrintStage.UPLOADING -> "正在提交…"
        PrintStage.ACCEPTED -> "已提交打印"
        PrintStage.CLAIMED -> "已提交打印"
        PrintStage.PRINTED -> "打印电脑已接收"
        PrintStage.FAILED -> "重试打印"
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        if (stage == PrintStage.READY) {
            Text("安全上传云端", fontSize = 12.sp)
        }
    }
}
