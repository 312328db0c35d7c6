package m1

import okio.FileSystem
import okio.Path

/** Holds the file system through which a deferred clean-up deletes one cached file. */
class h(val a: FileSystem)

/** Deletes [path]; a missing file is not an error. */
fun FileSystem.G(path: Path) = delete(path, mustExist = false)
