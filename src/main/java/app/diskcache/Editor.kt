package app.diskcache

/**
 * The open edit of one [DiskLruEntry]; while an entry holds one, it gives no snapshot and the
 * journal lists it DIRTY.
 */
class Editor(@JvmField val entry: DiskLruEntry)
