package diagnostics

import com.example.paimalink.util.FileLogger

/** 真机诊断事件：一行 "event key=value ..." 写入日志文件，供日志上传后排查。 */
object DiagnosticsLog {
    fun event(name: String, vararg fields: Pair<String, Any?>) {
        FileLogger.i("Diagnostics", fields.joinToString(" ", prefix = "$name ") { (key, value) -> "$key=$value" })
    }
}
