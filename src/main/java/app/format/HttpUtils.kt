@file:JvmName("HttpUtils")

package app.format

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.Color
import app.download.DownloadComplete
import app.download.DownloadState
import app.download.Downloading
import app.ui.transfer.InstallButtonLabel
import app.ui.transfer.UpdateCheckLabel
import app.ui.transfer.UpdateDialogConfirmLabel
import app.ui.transfer.UpdateDialogContent
import app.ui.transfer.UpdateDialogNewVersionLabel
import app.ui.transfer.UpdateNowLabel
import app.ui.transfer.ComposeButtonLabelLambda

/**
 * "检查更新" progress dialog, shown while the manual update check runs.
 */
@Composable
fun ShowUpdateCheckingDialog(show: Boolean, onDismiss: () -> Any?) {
    if (!show) return
    AlertDialog(
        onDismissRequest = { onDismiss() },
        confirmButton = {},
        title = { UpdateCheckLabel.instance.invoke(currentComposer, 0) },
        text = { UpdateDialogConfirmLabel() }
    )
}

/**
 * Update dialog: version, size, log and download state; "立即更新" starts the download, "立即安装"
 * hands the finished APK path to onInstall. A forced update has no dismiss button, and none is
 * shown while downloading (as DialogContentLambda kinds 1 and 2).
 */
@Composable
fun ShowUpdateDialog(
    show: Boolean,
    versionInfo: com.example.paimalink.model.VersionCheckResponse?,
    downloadState: DownloadState?,
    onDismiss: () -> Any?,
    onUpdate: () -> Any?,
    onInstall: (Any?) -> Any?
) {
    if (!show || versionInfo == null) return
    AlertDialog(
        onDismissRequest = { if (!versionInfo.forceUpdate) onDismiss() },
        title = { UpdateDialogNewVersionLabel.instance.invoke(currentComposer, 0) },
        text = { UpdateDialogContent(versionInfo, downloadState ?: app.download.Idle.idle)() },
        confirmButton = {
            when (downloadState) {
                is DownloadComplete -> Button(
                    onClick = { onInstall(downloadState.label) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                ) { InstallButtonLabel(this) }
                is Downloading -> {}
                else -> Button(
                    onClick = { onUpdate() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF8800))
                ) { UpdateNowLabel(this) }
            }
        },
        dismissButton = {
            if (!versionInfo.forceUpdate && downloadState !is Downloading) {
                TextButton(onClick = { onDismiss() }) {
                    ComposeButtonLabelLambda.updateRemindLater(this)
                }
            }
        }
    )
}
