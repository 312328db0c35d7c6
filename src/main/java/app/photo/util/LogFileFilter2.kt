/*
 * Accepts only existing regular files whose names start with prefix and end in .log. A name that
 * also starts with excludedKeyword is rejected, and a null file is rejected.
 */
package app.photo.util

import java.io.File
import java.io.FileFilter

/** 筛选以指定前缀开头的 .log 文件（可排除以另一前缀开头的文件） */
class LogFileFilter2(private val prefix: String, private val excludedKeyword: String?) : FileFilter {
    override fun accept(file: File?): Boolean {
        if (file == null || !file.isFile || !file.name.endsWith(".log") || !file.name.startsWith(prefix)) return false
        return excludedKeyword == null || !file.name.startsWith(excludedKeyword)
    }
}
