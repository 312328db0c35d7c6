package app.helpers

/** The cache CommonUtils.sharedCache holds once one is shared; nothing reads it yet. */
class SharedCache
