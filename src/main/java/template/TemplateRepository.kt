package template

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Frame templates kept on the phone as JSON, one file per template id under filesDir/templates. */
object TemplateRepository {
    /**
     * The stored template [templateId]; with no stored copy (or an unreadable one) [template] is
     * stored under that id and returned.
     */
    suspend fun load(context: Context, templateId: String, template: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        val file = File(File(context.filesDir, "templates"), "$templateId.json")
        runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrNull() ?: template.also {
            file.parentFile?.mkdirs()
            file.writeText(it.toString())
        }
    }
}
