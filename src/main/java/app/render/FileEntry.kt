/*
 * Holds metadata for one path entry. Numeric fields default to -1 and nullable ones to null when
 * they are not given, and the children list starts empty so entries can be added later.
 */
package app.render

import okio.Path

class FileEntry(
    val canonicalPath: Path,
    val isDirectory: Boolean,
    val comment: String = "",
    val size: Long = -1L,
    val compressedSize: Long = -1L,
    val offset: Long = -1L,
    val flags: Int = -1,
    val lastModified: Long = -1L,
    val method: Int = -1,
    val version: Int = -1,
    val startDisk: Long? = null,
    val diskNumber: Long? = null,
    val externalAttrs: Long? = null,
    val uid: Int? = null,
    val gid: Int? = null,
    val mode: Int? = null
) {
    /** 子项列表 */
    val children = mutableListOf<FileEntry>()
}
