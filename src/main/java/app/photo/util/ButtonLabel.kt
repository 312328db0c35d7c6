package app.photo.util

import android.util.Log

/** FileLogger's log levels; [level] is the matching android.util.Log priority. */
enum class ButtonLabel(val level: Int, val displayName: String) {
    VERBOSE(Log.VERBOSE, "Verbose"),
    DEBUG(Log.DEBUG, "Debug"),
    INFO(Log.INFO, "Info"),
    WARN(Log.WARN, "Warn"),
    ERROR(Log.ERROR, "Error")
}
