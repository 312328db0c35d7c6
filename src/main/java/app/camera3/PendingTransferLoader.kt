/*
 * Two UploadQueue extensions read transfer-v2 session data when the client has no transport set
 * and a session exists for its host. One scans the session's task directories under the app's
 * no-backup files and builds display lines for cancelled tasks. The other reads a copies limit
 * from the pairing credentials.
 */
package app.camera3

import app.photo.util.DiagnosticUtil
import app.transfer2.TokenVerifier
import app.transfer2.TransferV2Client
import java.io.File

/**
 * Each line is "label · status" for a task directory that has cancel.flag but not cancel.silent.
 */
internal suspend fun UploadQueue.pendingCancelLabels(): List<String> {
    // A non-null transport skips the scan entirely and yields an empty list.
    if (client.transport != null) return emptyList()
    val session = TransferV2Client.getSession(client.context, client.host)
        ?: return emptyList()
    // Task folders are grouped by the session's receiverId, and a missing folder gives a null
    // listFiles result, which orEmpty turns into an empty list.
    return File(client.context.noBackupFilesDir, "transfer_v2/tasks/${session.receiverId}")
        .listFiles()
        .orEmpty()
        .filter { task ->
            val cancelFlag = File(task, "cancel.flag")
            cancelFlag.exists() && !File(task, "cancel.silent").exists()
        }
        .sortedByDescending { it.lastModified() }
        .take(20)
        .map { task ->
            val manifestFile = File(task, "task.json")
            // The label is display_filename inside the base64url-encoded manifest_b64 field of
            // task.json; without task.json the folder name is used.
            val fileLabel = if (manifestFile.isFile) {
                TokenVerifier.getStringField(
                    TokenVerifier.parseJson(
                        DiagnosticUtil.decodeUrlSafeBase64(
                            TokenVerifier.getStringField(TokenVerifier.parseJson(manifestFile.readBytes(), false), "manifest_b64"),
                            null
                        ),
                        false
                    ),
                    "display_filename"
                )
            } else {
                task.name
            }
            val resultFile = File(task, "cancel.result")
            // A missing cancel.result means no outcome is known yet, so the task counts as
            // PENDING.
            val status = if (resultFile.exists()) {
                TokenVerifier.getStringField(TokenVerifier.parseJson(resultFile.readBytes(), false), "state")
            } else {
                "PENDING"
            }
            // PENDING and any unrecognised state both fall to the last label.
            val statusLabel = when (status) {
                "CANCELLED" -> "电脑已确认取消"
                "NOT_CREATED" -> "未提交到电脑，已停止"
                "DELIVERED" -> "电脑已接收，取消未撤回照片"
                "EXPIRED" -> "传输已过期"
                else -> "取消待确认，连接后自动核对"
            }
            "$fileLabel · $statusLabel"
        }
}

/**
 * Clamps copies to 1..20 before returning it, so 0 becomes 1 and 50 becomes 20.
 */
internal suspend fun UploadQueue.copiesLimit(): Int? {
    if (client.transport != null) return null
    val session = TransferV2Client.getSession(client.context, client.host) ?: return null
    val pairing = session.pairing ?: return null
    val credentials = pairing.getAsJsonObject("credentials")!!
    val limits = TokenVerifier.parseJson(
        DiagnosticUtil.decodeUrlSafeBase64(TokenVerifier.getStringField(credentials, "child_grant").split('.')[1], null),
        false
    ).getAsJsonObject("limits")
    return TokenVerifier.getLongField(limits, "copies").coerceIn(1L, 20L).toInt()
}
