package com.example.paimalink.ui.screen

import com.example.paimalink.util.FileLogger
import java.util.concurrent.atomic.AtomicLong

/** Counters of the large-image view's loads, logged as one summary line when the view goes away. */
object LargeImagePerfStats {
    @JvmField val fullLoadCount = AtomicLong()
    @JvmField val fullLoadTotalMs = AtomicLong()
    @JvmField val fullLoadCancelledCount = AtomicLong()
    @JvmField val fullModelPreparedCount = AtomicLong()
    @JvmField val thumbnailOnlyCount = AtomicLong()
    @JvmField val uploadRecordsParsedCount = AtomicLong()
    @JvmField val exifReadCount = AtomicLong()

    @JvmStatic
    fun logSummary(reason: String) {
        val loads = fullLoadCount.get()
        val averageMs = if (loads > 0) fullLoadTotalMs.get() / loads else 0L
        FileLogger.i(
            "LargeImageScreen",
            "perf[$reason] fullLoads=$loads avgMs=$averageMs cancelled=${fullLoadCancelledCount.get()} " +
                "fullModels=${fullModelPreparedCount.get()} thumbnailOnly=${thumbnailOnlyCount.get()} " +
                "uploadRecordsParsed=${uploadRecordsParsedCount.get()} exifReads=${exifReadCount.get()}"
        )
    }
}
