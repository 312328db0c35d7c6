// Stand-in for zoomimage's logger (com.github.panpf.zoomimage.util, which no registry serves; the decompiled code
// names it z3.e for the levels and a field of the zoom core): writes to android.util.Log under its tag the
// messages at or above its level.
package com.github.panpf.zoomimage.util

import android.util.Log

class ZoomLogger(val tag: String, var level: Level = Level.Info) {
    enum class Level(val priority: Int) { Verbose(Log.VERBOSE), Debug(Log.DEBUG), Info(Log.INFO), Warn(Log.WARN), Error(Log.ERROR) }

    fun log(level: Level, message: String) {
        if (level >= this.level) Log.println(level.priority, tag, message)
    }
}
