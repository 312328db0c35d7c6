/*
 * Uploads one photo to a receiver as a resumable task whose state is kept on disk. run stores a
 * photo.bin snapshot and a task.json manifest under the no-backup directory, so a later run for
 * the same transfer reuses them instead of the constructor's bytes. It then checks for
 * cancellation or an earlier receipt, verifies the snapshot against the manifest hash, and starts
 * a fresh attempt if the grant fingerprint changed. Finally it creates or reuses a server upload,
 * encrypts and sends only the chunks the server lists as missing, and commits; any DELIVERED
 * answer along the way ends the run through deliverReceipt.
 */
package app.transfer2

import android.content.Context
import app.photo.util.DiagnosticUtil
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.ensureActive
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.coroutines.coroutineContext

/**
 * The plaintext, filename, template and copies are read only when no task.json exists yet; a
 * resumed task takes them from its stored manifest.
 */
class PhotoUploadCoroutine(
    private val context: Context,
    private val apiClient: PhoneTransferClient,
    private val transferId: String,
    private val plaintext: ByteArray,
    private val displayFilename: String,
    private val template: TemplateChoice?,
    private val copies: Int,
    private val progressCallback: ((Float) -> Unit)?
) {

    /**
     * Every return in this method yields true; a failure or cancellation surfaces as a thrown
     * exception.
     */
    suspend fun run(): Boolean {
        val root = File(context.noBackupFilesDir, "transfer_v2")
        // State is keyed by receiver id and transfer id, so the same transfer id sent to two
        // receivers keeps separate snapshots and manifests.
        val taskRoot = File(root, "tasks/${apiClient.receiverId}/$transferId")
        taskRoot.mkdirs()
        val photo = File(taskRoot, "photo.bin")
        val task = File(taskRoot, "task.json")

        // The task state lives on disk so an interrupted upload can be resumed
        var manifestObject: JsonObject? = null
        if (task.exists()) {
            manifestObject = TokenVerifier.parseJson(task.readBytes(), false)
        } else {
            // Only a new task refreshes here, so the grantFingerprint recorded as epoch below is
            // current.
            apiClient.refreshAndEstablish()
        }
        if (manifestObject == null) {
            // Accepts 1 byte to 100 MiB; an empty array fails here before anything is written.
            require(plaintext.size in 1..100 * 1024 * 1024)
            TransferFiles.writeAtomically(photo, plaintext)
            // The media type comes only from the leading signature bytes; any other content is
            // rejected after photo.bin is written but before task.json exists.
            val mediaType = when {
                plaintext.size >= 8 && plaintext.copyOfRange(0, 8)
                    .contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> "image/png"
                plaintext.size >= 3 && plaintext[0] == 0xFF.toByte()
                    && plaintext[1] == 0xD8.toByte() && plaintext[2] == 0xFF.toByte() -> "image/jpeg"
                else -> throw IllegalArgumentException("Failed requirement.")
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(plaintext)
            val sha = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
            val chunkSize = 1024 * 1024
            // Rounds up, e.g. 2,621,440 bytes gives (2,621,440 + 1,048,575) / 1,048,576 = 3
            // chunks.
            val totalChunks = (plaintext.size + chunkSize - 1) / chunkSize
            val manifestMap = TokenVerifier.jsonObjectOf(
                "transfer_id" to transferId,
                "photo_id" to java.util.UUID.randomUUID().toString(),
                "display_filename" to displayFilename,
                "media_type" to mediaType,
                "plaintext_bytes" to plaintext.size,
                "plaintext_sha256" to sha,
                "chunk_size" to chunkSize,
                "total_chunks" to totalChunks,
                "template_id" to template?.templateId,
                "template_revision" to template?.revision,
                "copy_mode" to "explicit",
                "copies" to copies,
                "desktop_copy_policy_revision" to null
            )
            // Canonical bytes make the encoding reproducible, and its SHA-256 later goes into both
            // the key derivation and each chunk's AAD.
            val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(
                TokenVerifier.canonicalBytes(manifestMap)
            )
            // The outer task object wraps the encoded manifest with attempt bookkeeping, starting
            // at attempt 1 under the current grant fingerprint.
            manifestObject = TokenVerifier.jsonObjectOf(
                "manifest_b64" to encoded,
                "operation_id" to java.util.UUID.randomUUID().toString(),
                "attempt_no" to 1,
                "epoch" to apiClient.grantFingerprint
            )
            TransferFiles.writeAtomically(
                task,
                TokenVerifier.canonicalBytes(manifestObject!!)
            )
        }

        // Cancellation is honoured through either a cancel.flag file or a flag inside task.json,
        // and the snapshot is removed.
        if (File(taskRoot, "cancel.flag").exists() || manifestObject!!["cancel_requested"]?.asBoolean == true) {
            photo.delete()
            throw IllegalStateException("任务已取消")
        }

        // A stored receipt means an earlier run finished, so only the leftover snapshot is cleaned
        // up.
        if (manifestObject!!.has("receipt")) {
            photo.delete()
            return true
        }

        if (!photo.exists()) {
            throw IllegalArgumentException("待传照片快照丢失，请重新创建任务")
        }
        apiClient.refreshAndEstablish()

        // From here on, manifest fields come from the stored task and not from the constructor
        // arguments.
        val manifestBytes = DiagnosticUtil.decodeUrlSafeBase64(TokenVerifier.getStringField(manifestObject, "manifest_b64"), null)
        val manifest = TokenVerifier.parseJson(manifestBytes, false)
        // A cheap length check runs before the full hash pass.
        require(photo.length() == TokenVerifier.getLongField(manifest, "plaintext_bytes"))

        // Make sure the stored snapshot still matches the manifest
        val photoDigest = MessageDigest.getInstance("SHA-256")
        // Hashing streams the snapshot in 64 KiB blocks, so a 100 MiB photo is never held in
        // memory twice.
        FileInputStream(photo).use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) {
                    break
                }
                photoDigest.update(buffer, 0, read)
            }
        }
        val photoSha = Base64.getUrlEncoder().withoutPadding().encodeToString(photoDigest.digest())
        require(photoSha == TokenVerifier.getStringField(manifest, "plaintext_sha256")) { "照片快照变化，停止上传" }

        // A new grant epoch starts a new attempt unless the transfer was already delivered
        if (TokenVerifier.getStringField(manifestObject, "epoch") != apiClient.grantFingerprint) {
            // TRANSFER_NOT_FOUND counts as "no earlier attempt" and yields null; any other
            // rejection propagates.
            val remote: JsonObject? = try {
                apiClient.requestRaw("GET", "/transfers/$transferId")
            } catch (e: SecurityRequestRejectedException) {
                if (e.code != "TRANSFER_NOT_FOUND") {
                    throw e
                }
                null
            }
            if (remote?.get("state")?.asString == "DELIVERED") {
                TransferFiles.deliverReceipt(task, manifestObject, remote, manifestBytes)
                return true
            }
            apiClient.refreshAndEstablish()
            manifestObject.addProperty("epoch", apiClient.grantFingerprint)
            // A server attempt_no of 2 gives attempt 3; with no remote record it restarts at 1.
            val attemptNo = if (remote != null) TokenVerifier.getLongField(remote, "attempt_no") + 1L else 1L
            manifestObject.add("attempt_no", JsonPrimitive(attemptNo))
            manifestObject.addProperty("operation_id", UUID.randomUUID().toString())
            // Dropping the stored upload forces a new POST /uploads under the new operation id.
            manifestObject.remove("upload")
            // The new attempt is persisted before any further request, so a crash after this point
            // resumes the same attempt.
            TransferFiles.writeAtomically(task, TokenVerifier.canonicalBytes(manifestObject))
        }

        val upload: JsonObject
        // Reusing the stored upload keeps a resumed run from opening a second upload for the same
        // attempt.
        if (manifestObject.has("upload")) {
            upload = manifestObject.get("upload").asJsonObject
        } else {
            val body = TokenVerifier.canonicalBytes(
                TokenVerifier.jsonObjectOf(
                    "manifest_b64" to TokenVerifier.getStringField(manifestObject, "manifest_b64"),
                    "operation_id" to TokenVerifier.getStringField(manifestObject, "operation_id"),
                    "attempt_no" to TokenVerifier.getLongField(manifestObject, "attempt_no")
                )
            )
            upload = apiClient.requestRaw("POST", "/uploads", body, "application/json")
            if (upload.get("state")?.asString == "DELIVERED") {
                TransferFiles.deliverReceipt(task, manifestObject, upload, manifestBytes)
                return true
            }
            // The upload, including its upload_id and upload_salt, is saved so later runs can
            // continue it.
            manifestObject.add("upload", upload)
            TransferFiles.writeAtomically(task, TokenVerifier.canonicalBytes(manifestObject))
        }

        val uploadId = TokenVerifier.getStringField(upload, "upload_id")
        // Status is fetched on every run; its missing_chunks list decides which chunks are sent.
        val status = apiClient.requestRaw("GET", "/uploads/" + uploadId)
        if (status.get("state")?.asString == "DELIVERED") {
            TransferFiles.deliverReceipt(task, manifestObject, status, manifestBytes)
            return true
        }
        val masterKey = apiClient.pairKey
        val salt = DiagnosticUtil.decodeUrlSafeBase64(TokenVerifier.getStringField(upload, "upload_salt"), 32)
        // The file key is derived from the pair key and the server salt, and is bound to this
        // transfer, upload and manifest hash.
        val fileKey = DiagnosticUtil.deriveSignature(
            listOf("PAIMA-TRANSFER-FILE-V2", transferId, uploadId, DiagnosticUtil.sha256Base64(manifestBytes)),
            masterKey,
            salt
        )
        val totalChunks = TokenVerifier.getLongField(manifest, "total_chunks")

        // Only the chunks the server still misses are encrypted and sent
        RandomAccessFile(photo, "r").use { reader ->
            val missingChunks = status.get("missing_chunks").asJsonArray.map { it.asLong }
            // Each iteration checks coroutine cancellation and the cancel flag before doing any
            // work.
            missingChunks.forEachIndexed { index, chunkIndex ->
                coroutineContext.ensureActive()
                if (File(taskRoot, "cancel.flag").exists()) {
                    throw IllegalArgumentException("任务已取消")
                }
                require(chunkIndex in 0 until totalChunks)
                val photoLength = photo.length()
                val offset = CHUNK_SIZE * chunkIndex
                // The last chunk is shorter, e.g. for 2,621,440 bytes chunk 2 starts at 2,097,152
                // and holds 524,288 bytes.
                val size = minOf(CHUNK_SIZE.toLong(), photoLength - offset).toInt()
                val chunk = ByteArray(size)
                reader.seek(offset)
                reader.readFully(chunk)
                // The AAD ties the ciphertext to the devices, transfer, upload, key epoch,
                // manifest and chunk position; any change to these fields or their order makes the
                // AAD differ, so GCM authentication would fail.
                val aad = DiagnosticUtil.packLengthPrefixed(
                    listOf(
                        "PAIMA-TRANSFER-CHUNK-V2",
                        apiClient.receiverId,
                        apiClient.deviceId,
                        transferId,
                        uploadId,
                        TokenVerifier.getLongField(apiClient.childGrant!!, "key_epoch").toString(),
                        DiagnosticUtil.sha256Base64(manifestBytes),
                        chunkIndex.toString(),
                        size.toString(),
                        totalChunks.toString()
                    )
                )
                val encrypted = DiagnosticUtil.encryptAesGcm(fileKey, chunkIndex, chunk, aad)
                apiClient.requestRaw("PUT", "/uploads/$uploadId/chunks/$chunkIndex", encrypted, "application/octet-stream")
                // Progress is capped below 1 until commit, e.g. with 4 missing chunks, index 1
                // reports 2/4 × 0.99 = 0.495.
                progressCallback?.invoke((index + 1).toFloat() / maxOf(1, missingChunks.size) * 0.99f)
            }
        }

        coroutineContext.ensureActive()
        if (File(taskRoot, "cancel.flag").exists()) {
            throw IllegalArgumentException("任务已取消")
        }
        // The commit sends an empty canonical JSON object, and its response is stored as the
        // receipt.
        val receipt = apiClient.requestRaw(
            "POST",
            "/uploads/$uploadId/commit",
            TokenVerifier.canonicalBytes(TokenVerifier.jsonObjectOf()),
            "application/json"
        )
        TransferFiles.deliverReceipt(task, manifestObject, receipt, manifestBytes)
        progressCallback?.invoke(1.0f)
        return true
    }

    companion object {
        /**
         * This must match the chunk_size written into the manifest, because the seek offsets
         * assume it.
         */
        private const val CHUNK_SIZE = 1024 * 1024
    }
}
