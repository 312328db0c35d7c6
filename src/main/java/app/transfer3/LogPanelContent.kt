/*
 * Shows a log panel: summary statistics about the log files, a filter field, a radio list of dated
 * log groups, a status line and a progress bar. The caller owns all of the state. This composable
 * writes only filterText and selectedDate and reads the rest. The statistics come from
 * FileLogger.getLogFiles() on every recomposition, separately from logGroups, so the summary
 * counts and the date list can differ. While busy is true, the field, rows and radio buttons are
 * disabled and a progress bar appears.
 */
package app.transfer3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.photo.util.LogDateInfo
import com.example.paimalink.util.FileLogger
import java.util.Locale

@Composable
internal fun LogPanelContent(
    filterText: MutableState<String>,
    busy: State<Boolean>,
    logGroups: State<List<LogDateInfo>>,
    selectedDate: MutableState<String?>,
    statusMessage: State<String>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 计算日志统计信息
        val logFiles = FileLogger.getLogFiles()
        // File.length() gives bytes, so the sum is divided by 1024.0 to show KB; for example,
        // files of 1024 and 2048 bytes give 3.00 KB.
        val totalLogSize = logFiles.sumOf { it.length() }
        val totalLogSizeKB = totalLogSize / 1024.0

        // 收集所有日志文件的日期
        val logDates = mutableListOf<String>()
        val simpleDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Each file name has its prefix and ".log" suffix removed. If what is left is not exactly
        // four, two and two digits joined by hyphens, the file's last-modified time is formatted
        // as yyyy-MM-dd in the default locale instead.
        FileLogger.getLogFiles().forEach { file ->
            var dateStr = file.name.removePrefix("paimalink_").removeSuffix(".log")
            val dateRegex = Regex("""\d{4}-\d{2}-\d{2}""")
            if (!dateStr.matches(dateRegex)) {
                dateStr = simpleDateFormat.format(java.util.Date(file.lastModified()))
            }
            dateStr?.let { logDates.add(it) }
        }
        // distinct merges files that share a date. Fixed-width yyyy-MM-dd strings sort lexically
        // in date order, so descending puts later dates first, though only the count is shown.
        val availableDates = logDates.distinct().sortedDescending()

        // 获取最新日志文件
        val newestLogFile = logFiles.firstOrNull()

        // 日志统计和过滤选项
        Text(
            text = buildString {
                append("日志文件数量: ${logFiles.size}\n")
                // String.format without a Locale uses the default one, so the decimal separator
                // can differ by device.
                append("总大小: ${String.format("%.2f", totalLogSizeKB)} KB\n")
                append("可用日期数: ${availableDates.size}")
                if (newestLogFile != null) {
                    append("\n最新日志: ${newestLogFile.name}")
                }
            }
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 过滤文本输入
        OutlinedTextField(
            value = filterText.value,
            onValueChange = { filterText.value = it },
            label = { Text("过滤日志（精确匹配）") },
            singleLine = true,
            placeholder = { Text("输入过滤文本") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 日期选择
        if (logGroups.value.isNotEmpty()) {
            Text(
                text = "选择日志日期:",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(8.dp))

            // 日期列表
            logGroups.value.forEach { dateInfo ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy.value) {
                            // Both the whole row and its radio button set the same selectedDate,
                            // so tapping either selects the date. Both are disabled while busy.
                            selectedDate.value = dateInfo.date
                        }
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = selectedDate.value == dateInfo.date,
                        onClick = { selectedDate.value = dateInfo.date },
                        enabled = !busy.value
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // weight(1f) gives the text column all the row width left after the radio
                    // button and spacer.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = dateInfo.date,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text = "${dateInfo.fileCount}个文件, ${String.format("%.2f", dateInfo.totalSize / 1024.0)} KB",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        } else {
            Text(
                text = "暂无可用日志",
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp
            )
        }

        // The message is shown in the primary colour when it contains "成功" and in the error colour
        // otherwise, so the wording of the message sets its colour.
        if (statusMessage.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = statusMessage.value,
                color = if (statusMessage.value.contains("成功")) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
                fontSize = 14.sp
            )
        }

        // The progress bar follows busy alone and shows no amount of progress.
        if (busy.value) {
            Spacer(modifier = Modifier.height(8.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}
