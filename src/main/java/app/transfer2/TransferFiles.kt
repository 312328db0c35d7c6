/*
 * Manages per-task files on disk. Stale photos are trimmed once per directory, and a verified
 * delivery receipt is saved into task.json. Every write goes to a temp file and then an atomic
 * rename. A task's photo.bin lives only until the task is cancelled or has a receipt. Uploads are
 * serialized per receiver through a mutex and run PhotoUploadCoroutine on the IO dispatcher.
 */
package app.transfer2

import android.content.Context
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object TransferFiles {
    /**
     * One mutex per receiver id. Each is created on first use and never removed.
     */
    @JvmField
    val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Holds directories already swept. add returns false for a repeat, so each directory is
     * cleaned once per process.
     */
    @JvmField
    val cleanedDirs = ConcurrentHashMap.newKeySet<File>()

    @JvmStatic
    fun cleanupStaleFiles(directory: File) {
        if (cleanedDirs.add(directory).not()) return
        // An interrupted photo write can leave photo.bin.new behind, and it is always discarded.
        directory.listFiles().orEmpty().forEach { taskDir ->
            File(taskDir, "photo.bin.new").delete()
            val photo = File(taskDir, "photo.bin")
            if (photo.isFile) {
                val task = File(taskDir, "task.json")
                val canceled = File(taskDir, "cancel.flag").isFile
                // The photo is still needed while the task is active and has no receipt yet
                val keep = task.exists() && canceled.not() &&
                    runCatching { TokenVerifier.parseJson(task.readBytes(), false).has("receipt") }.getOrDefault(false).not()
                // A task.json that fails to parse counts as having no receipt, so its photo is
                // kept.
                if (keep.not()) photo.delete()
            }
        }
    }

    @JvmStatic
    fun deliverReceipt(
        task: File,
        manifest: JsonObject,
        receipt: JsonObject,
        photo: ByteArray,
    ) {
        // These checks run before any write, so a mismatched receipt throws and leaves task.json
        // and the photo untouched.
        require(TokenVerifier.getStringField(receipt, "state") == "DELIVERED")
        require(TokenVerifier.getStringField(receipt, "transfer_id") == requireNotNull(task.parentFile).name)
        val digest = MessageDigest.getInstance("SHA-256").digest(photo)
        // The digest is base64url without padding, so 32 bytes become 43 characters.
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        require(TokenVerifier.getStringField(receipt, "manifest_sha256") == expected)
        manifest.add("receipt", receipt)
        // The receipt is saved before photo.bin is deleted. A crash between the two leaves a photo
        // that cleanupStaleFiles later removes.
        writeAtomically(task, TokenVerifier.canonicalBytes(manifest))
        File(task.parentFile, "photo.bin").delete()
        val root = requireNotNull(task.parentFile)
        // The layout is <receiver>/<transferId>/task.json, so the receiver is the grandparent
        // directory's name.
        val receiver = requireNotNull(root.parentFile).name
        // The cache update is best effort, and a parse failure leaves the cache unchanged.
        runCatching { TransferCache.parseCandidate(root, manifest) }.getOrNull()?.let {
            TransferCache.tasksFor(receiver)[it.taskId] = it
        }
    }

    @JvmStatic
    fun writeAtomically(path: File, bytes: ByteArray) {
        // photo.bin uses a fixed temp name that cleanupStaleFiles removes. Other files get unique
        // temp names in the same directory.
        val temp = if (path.name == "photo.bin") File(path.parentFile, "photo.bin.new")
        else File.createTempFile(path.name, ".tmp", path.parentFile)
        try {
            temp.outputStream().use {
                it.write(bytes)
                // Syncing before the move makes the bytes durable before they appear under the
                // final name.
                it.fd.sync()
            }
            Files.move(
                temp.toPath(),
                path.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move this delete does nothing. After a failure it removes the
            // partial temp file.
            temp.delete()
        }
    }

    suspend fun submitTransfer(
        context: Context,
        client: PhoneTransferClient,
        transferId: String,
        photo: ByteArray,
        description: String,
        copies: Int,
        progress: ((Float) -> Unit)?,
        template: TemplateChoice?,
    ) : Boolean {
        // transferId must be canonical lowercase UUID text and copies must be in 0..20. Otherwise
        // IllegalArgumentException is thrown.
        require(UUID.fromString(transferId).toString() == transferId && copies in 0..20)
        // Keying the lock by receiver lets different receivers upload in parallel while uploads to
        // the same receiver wait in turn.
        return locks.computeIfAbsent(client.receiverId) { Mutex() }.withLock {
            withContext(Dispatchers.IO) {
                PhotoUploadCoroutine(
                    context = context,
                    apiClient = client,
                    transferId = transferId,
                    plaintext = photo,
                    displayFilename = description,
                    template = template,
                    copies = copies,
                    progressCallback = progress
                ).run()
            }
        }
    }
}
