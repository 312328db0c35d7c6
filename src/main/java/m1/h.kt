package m1

import okio.FileSystem

/** Holds the file system through which a deferred clean-up deletes one cached file. */
class h(val a: FileSystem)
