package booth

import java.io.File
import java.io.FileOutputStream

// The same two helpers stand in app.booth.ProfileInstallerHelper's companion, which does not
// compile yet; DiskCache names them here.

/** Writes [bytes] and forces them to storage before the file is closed. */
fun writeFileSync(file: File, bytes: ByteArray) {
    FileOutputStream(file).use { output ->
        output.write(bytes)
        output.fd.sync()
    }
}

/** Lowercase hex, two characters per byte. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
