package app.store

/** A record kept with the time it was stored; DiagnosticsMapper restamps it with the time it maps at. */
data class StoredRecord(val timestampMs: Long)
