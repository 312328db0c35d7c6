/*
 * Stores each cache entry on disk in a directory named by a validated key, with a JSON manifest
 * that holds photo metadata, a revision, and relative paths to an original file and a thumbnail.
 * Methods that change an entry take a per-key lock from a map shared across the process, read the
 * current manifest, build a changed copy and write it through a temporary file that is then
 * renamed. Readers treat any failure to parse or check a manifest as a missing entry. Original
 * files are checked against the manifest's size and SHA-256, and matches are remembered by path,
 * size and modification time so unchanged files are not hashed again.
 */
package app.transfer

import booth.toHex
import booth.writeFileSync
import app.camera.cache.PhotoMetadata
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

class DiskCache(private val directory: File) {
    // Runs after the temporary manifest is written and before it is renamed into place.
    private val listener: () -> Unit = {}
    private val gson = Gson()

    /**
     * Keyed by absolute file path; an entry is reused only while the file's size, its modification
     * time and the manifest digest all still match.
     */
    private val verifiedFiles = ConcurrentHashMap<String, Verified>()

    private fun entryDir(key: String): File {
        // Keys must be "v3_" followed by 36 hex digits or dashes, so a key can hold no path
        // separator or dot; any other key throws IllegalArgumentException.
        require(Pattern.matches("v3_[a-fA-F0-9-]{36}", key))
        return File(directory, key)
    }

    fun writeManifest(m: Manifest, key: String) {
        val dir = entryDir(key)
        if (!dir.exists()) check(dir.mkdirs())
        // A random name keeps concurrent writers from sharing one temporary file.
        val tmpFile = File(dir, "manifest-" + UUID.randomUUID() + ".tmp")
        try {
            val json = gson.toJson(m).toByteArray(Charsets.UTF_8)
            writeFileSync(tmpFile, json)
            listener()
            // Only a fully written temp file is renamed onto manifest.json, and a false return
            // from the rename throws.
            check(tmpFile.renameTo(File(dir, "manifest.json"))) { "Manifest rename failed" }
        } finally {
            // The delete runs on every path, so a failed write or rename leaves no temp file
            // behind.
            tmpFile.delete() // No-op on success.
        }
    }

    fun readManifest(key: String): Manifest? {
        // Any failure, such as a bad key, a missing file, malformed JSON or a failed check, yields
        // null, so callers treat a corrupt entry like an absent one.
        return runCatching {
            val entry = File(entryDir(key), "manifest.json")
            gson.fromJson(entry.readText(), Manifest::class.java).also { m ->
                check(m.metadata.identity?.toStorageKey() == key)
                check(!m.metadata.filename.isBlank() && !m.revision.isBlank())
            }
        }.getOrNull()
    }

    fun getLock(key: String): Any {
        // The lock name joins the directory path and the key, and the map lives in the companion
        // object, so all instances over the same directory share one monitor per key.
        val lock = "${directory.absolutePath}/$key"
        return locks.getOrPut(lock) { Any() }
    }

    private fun resolveFile(key: String, name: String?): File? {
        return runCatching {
            if (name != null) {
                val path = entryDir(key)
                val file = File(path, name)
                // The canonical-path prefix test rejects names that resolve outside the entry
                // directory; directories and empty files also give null.
                if (file.canonicalPath.startsWith(path.canonicalPath + File.separator) && file.isFile &&
                    file.length() > 0
                ) return file
            }
            return null
        }.getOrThrow()
    }

    /**
     * Records key as a duplicate of m and merges the duplicate's flags: doNotPrint is set if
     * either entry sets it, and a rating of 0 takes the duplicate's rating. Example: m rated 0 and
     * a duplicate rated 4 gives 4. A null key or one already listed returns m unchanged.
     */
    private fun addDuplicateKey(m: Manifest, key: String?): Manifest {
        val keys = m.duplicateKeys
        if (key == null || keys?.contains(key) == true) return m
        val o = readManifest(key)?.metadata
        val do_not_print = m.metadata.doNotPrint || (o != null && o.doNotPrint)
        var rating = m.metadata.rating
        if (rating == 0) rating = o?.rating ?: 0
        return m.copy(
            metadata = m.metadata.copy(rating = rating, doNotPrint = do_not_print),
            duplicateKeys = keys.orEmpty() + key
        )
    }

    /**
     * Points the manifest at a new thumbnail only if an entry exists. With a null revision, that
     * entry must have no original; otherwise its revision must equal the given one. Example:
     * revision "r1" against stored "r2" returns false and the new folder is removed. Any exception
     * also returns false.
     */
    fun putThumbnail(key: String, revision: String?, image: ByteArray): Boolean {
        return runCatching {
            val id = UUID.randomUUID().toString()
            val path = entryDir(key)
            val folder = File(path, id).apply { check(mkdirs()) }
            var success = false
            try {
                // The image is written before the lock is taken, so other callers on this key wait
                // only for the manifest swap.
                writeFileSync(File(folder, "thumb.webp"), image)
                synchronized(getLock(key)) {
                    val manifest = readManifest(key)
                    if (manifest != null && (revision != null || manifest.original == null) &&
                        (revision == null || manifest.revision == revision)
                    ) {
                        val thumbnail = manifest.copy(thumbnail = "$id/thumb.webp")
                        writeManifest(thumbnail, key)
                        success = true
                    }
                }
            } finally {
                if (!success) folder.deleteRecursively() // Cleanup all written files on failure.
            }
            return success
        }.getOrElse { false }
    }

    /**
     * Applies c to the stored metadata and rewrites the manifest under the key's lock, keeping
     * revision and file paths. Returns false if no manifest reads back or anything throws,
     * including c.
     */
    fun closeDir(key: String, c: (PhotoMetadata) -> PhotoMetadata): Boolean {
        return runCatching {
            synchronized(getLock(key)) {
                val manifest = readManifest(key) ?: return false
                writeManifest(manifest.copy(metadata = c(manifest.metadata)), key)
            }
            return true
        }.getOrDefault(false)
    }

    /**
     * Stored downloadTime, doNotPrint and contentVersion win over the incoming ones, and a stored
     * rating wins unless it is 0. Example: stored 3 and incoming 5 keeps 3; stored 0 and incoming
     * 5 gives 5. c runs inside the lock after the merge and returning false stops the write. A new
     * entry gets a random revision.
     */
    fun updateEntry(key: String, metadata: PhotoMetadata, duplicateKey: String?, c: (() -> Boolean)): Boolean {
        return runCatching {
            // Metadata with no identity, or one that maps to another key, makes the call return
            // false.
            check(metadata.identity?.toStorageKey() == key)
            synchronized(getLock(key)) {
                val old = readManifest(key)
                val e = old?.metadata
                val merged = metadata.copy(
                    downloadTime = e?.downloadTime ?: metadata.downloadTime,
                    rating = e?.rating?.takeIf { it != 0 } ?: metadata.rating,
                    doNotPrint = e?.doNotPrint ?: metadata.doNotPrint,
                    identity = metadata.identity?.copy(
                        contentVersion = e?.identity?.contentVersion
                            ?: metadata.identity.contentVersion
                    )
                )
                if (!c.invoke()) return false
                val manifest = old?.copy(metadata = merged)
                    ?: Manifest(metadata = merged, revision = UUID.randomUUID().toString())
                writeManifest(addDuplicateKey(manifest, duplicateKey), key)
            }
            return true
        }.getOrDefault(false)
    }

    fun getThumbnail(key: String): File? {
        val t = readManifest(key)?.thumbnail
        return resolveFile(key, t)
    }

    fun getMetadata(key: String): PhotoMetadata? = readManifest(key)?.metadata

    /**
     * Returns the original only if rev, when given, equals the stored contentVersion, the file is
     * non-empty with the recorded size, and its SHA-256 hex equals a non-blank sha256.
     */
    fun getVerifiedFile(key: String, rev: Long?): File? {
        val manifest = readManifest(key) ?: return null
        val digest = manifest.sha256
        if (rev != null && manifest.metadata.identity?.contentVersion != rev) return null
        val file = resolveFile(key, manifest.original)
            ?.takeIf { it.length() == manifest.originalSize && digest != null && !digest.isBlank() }
            ?: return null
        val fileString = file.absolutePath
        val cached = verifiedFiles[fileString]
        if (cached != null && cached.size == file.length() && cached.modified == file.lastModified() &&
            cached.digest == digest
        ) return file

        val check = runCatching {
            file.inputStream().use { stream ->
                val digest = MessageDigest.getInstance("SHA-256")
                // Hashing in 64 KiB chunks keeps memory use flat for large files.
                val buffer = ByteArray(1024 * 64)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
                digest.digest().toHex()
            }
        }.getOrNull()

        // A read error or a mismatch returns null without caching, so the next call hashes the
        // file again.
        if (check == null || check != digest) return null
        verifiedFiles[file.absolutePath] = Verified(
            file.length(), file.lastModified(), check
        )
        return file
    }

    // Deletes every entry directory and returns how many were removed.
    fun countEntries(): Int {
        // Only directories whose names fit the key pattern are visited, so entryDir does not throw
        // here. Each deletion holds that key's lock, and only deletions that return true are
        // counted.
        return directory.listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.name.matches("v3_[a-fA-F0-9-]{36}".toRegex()) }
            .count {
                synchronized(getLock(it.name)) {
                    entryDir(it.name).deleteRecursively()
                }
            }
    }

    /**
     * Keeps entries that have an original or a thumbnail, then drops any key that some manifest
     * lists in duplicateKeys. Example: A lists B, and both have thumbnails, so the result is [A].
     * Unreadable directories are skipped.
     */
    fun listUnusedKeys(): List<String> {
        val unused = arrayListOf<String>()
        val duplicates = hashSetOf<String>()
        for (it in directory.listFiles().orEmpty()) {
            if (!it.isDirectory) continue
            val m = readManifest(it.name)
            if (m == null || (m.original == null && m.thumbnail == null)) continue
            unused.add(it.name)
            val d = m.duplicateKeys ?: emptySet()
            duplicates.addAll(d)
        }
        return unused.filter { it !in duplicates }
    }

    private companion object {
        /**
         * Shared by every instance in the process; lock objects are added but never removed.
         */
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
