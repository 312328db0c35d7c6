package storage

import android.content.Context
import java.io.File

/** Removes the phone-side copies kept for queued uploads (cacheDir/pending_uploads). */
object LocalStorageCleaner {
    fun clear(context: Context) {
        File(context.cacheDir, "pending_uploads").deleteRecursively()
    }
}
