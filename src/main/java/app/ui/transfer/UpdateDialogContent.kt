/*
 * Renders the body of an update prompt from a version-check response and a download state, both
 * fixed at construction, so a different state needs new arguments. The column shows the version,
 * then an optional size and change log, then one block picked by the download state's type, then
 * an optional forced-update warning. It only displays text and progress and starts no work itself.
 */
package app.ui.transfer

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.download.Downloading
import app.download.DownloadComplete
import app.download.DownloadError
import app.download.DownloadState
import app.photo.util.PhotoUtils
import com.example.paimalink.model.VersionCheckResponse

/**
 * 升级对话框内容区：
 *   - 最新版本号 / 文件大小 / 更新日志
 *   - 下载状态：下载中（进度条）/ 下载完成 / 下载失败
 *   - 强制更新提示
 */
class UpdateDialogContent(
    private val versionInfo: VersionCheckResponse,
    private val downloadState: DownloadState
) {

    /**
     * String.format without a locale uses the device default, so the size may print with a comma
     * separator, e.g. "1,50" instead of "1.50".
     */
    @SuppressLint("DefaultLocale")
    @Composable
    operator fun invoke() {
        // Scrolling lets a long change log fit whatever height the parent allows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "最新版本: ${versionInfo.latestVersion}",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF8B4513)
            )

            Spacer(modifier = Modifier.height(4.dp))

            // The size line and its spacer are skipped when fileSize is zero or negative.
            if (versionInfo.fileSize > 0) {
                // Bytes to mebibytes with two decimals: 1,572,864 / 1,048,576 = 1.50, shown as
                // "1.50 MB".
                val fileSizeMB =
                    String.format("%.2f", versionInfo.fileSize / (1024.0f * 1024.0f))
                Text(
                    text = "文件大小: $fileSizeMB MB",
                    fontSize = 13.sp,
                    color = Color(0xFF8B4513).copy(alpha = 0.8f)
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // The heading and log appear only for a non-empty log; a log of only spaces still
            // passes this check.
            if (versionInfo.updateLog.isNotEmpty()) {
                Text(
                    text = "更新内容:",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF8B4513)
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = versionInfo.updateLog,
                    fontSize = 13.sp,
                    color = Color(0xFF8B4513).copy(alpha = 0.8f),
                    lineHeight = 18.sp
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Branches match on the state's runtime type; a state of any other type falls to the
            // empty else and adds nothing.
            when (val state = downloadState) {
                is Downloading -> {
                    LaunchedEffect(state) {
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "正在下载...",
                            fontSize = 13.sp,
                            color = Color(0xFF8B4513)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Progress is treated as a percent: 45 becomes 0.45 of the bar's width,
                        // read through the lambda when drawn.
                        LinearProgressIndicator(
                            progress = { state.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFFF8800)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Reads like "45% (a/b)", where a and b are the downloaded and total sizes
                        // in PhotoUtils.formatFileSize's format.
                        Text(
                            text = "${state.progress}% (${PhotoUtils.formatFileSize(
                                state.downloadedSize
                            )}/${PhotoUtils.formatFileSize(state.totalSize)})",
                            fontSize = 12.sp,
                            color = Color(0xFF8B4513).copy(alpha = 0.7f)
                        )
                    }
                }

                is DownloadComplete -> {
                    // The quoted "立即安装" matches the text InstallButtonLabel draws.
                    Text(
                        text = "下载完成，点击\"立即安装\"开始安装",
                        fontSize = 13.sp,
                        color = Color(0xFF4CAF50),
                        fontWeight = FontWeight.Bold
                    )
                }

                is DownloadError -> {
                    // The error's message is shown as given, in red.
                    Text(
                        text = "下载失败: ${state.message}",
                        fontSize = 13.sp,
                        color = Color(0xFFE53935)
                    )
                }

                else -> {
                }
            }

            // The warning comes last and shows whatever the download state is.
            if (versionInfo.forceUpdate) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "⚠️ 此版本为强制更新，必须更新后才能继续使用",
                    fontSize = 12.sp,
                    color = Color(0xFFE53935),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
