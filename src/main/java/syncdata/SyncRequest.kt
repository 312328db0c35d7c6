package syncdata

/** What a photo sync copies. */
interface SyncRequest

/** Where a photo sync copies to. */
interface SyncTarget
