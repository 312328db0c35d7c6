package app.privario.ui

import app.booth.BackgroundCacheKey
import app.booth.BoothTemplate
import com.google.gson.Gson
import java.io.File
import java.net.URL

/** Templates saved on disk with the time they were saved. */
class CachedTemplates(val savedAt: Long, val templates: List<BoothTemplate>)

/**
 * The template list and each template's background image under [dir], so the picker works offline.
 */
class TemplateCache(private val dir: File) {
    private val gson = Gson()
    private val listFile get() = File(dir, "templates.json")

    fun backgroundFile(key: BackgroundCacheKey): File = File(dir, "bg_${key.templateId}_${key.revision}")

    fun readCached(): CachedTemplates? = try {
        listFile.takeIf { it.isFile }?.reader()?.use { gson.fromJson(it, CachedTemplates::class.java) }
    } catch (e: Exception) {
        null
    }

    /** Saves the list and downloads each background not yet cached for its revision. */
    fun save(templates: List<BoothTemplate>, savedAt: Long) {
        dir.mkdirs()
        for (template in templates) {
            val file = backgroundFile(template.toCacheKey())
            val url = template.backgroundUrl ?: continue
            if (file.isFile && file.length() > 0L) continue
            val part = File(dir, file.name + ".part")
            try {
                URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(file)
            } catch (e: Exception) {
                part.delete()
            }
        }
        listFile.writeText(gson.toJson(CachedTemplates(savedAt, templates)))
    }
}
