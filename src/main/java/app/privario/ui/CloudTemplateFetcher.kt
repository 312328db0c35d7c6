package app.privario.ui

import app.booth.BoothTemplate
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Fetches the template list with [call] (GET /api/v2/phone/photo-booth/templates, body
 * {"templates": [...]}) and saves it, with each background image, into [cache].
 */
class CloudTemplateFetcher(
    private val cache: TemplateCache,
    private val call: suspend () -> Response<Any>,
) : TemplateFetcher {
    private val gson = Gson()

    override suspend fun fetch(): FetchResult = withContext(Dispatchers.IO) {
        try {
            val response = call()
            if (!response.isSuccessful) return@withContext FetchResult.Failed("模板加载失败（${response.code()}）")
            val body = gson.toJsonTree(response.body()) as? JsonObject
                ?: return@withContext FetchResult.Failed("模板数据无效")
            val templates = gson.fromJson(body.get("templates"), Array<BoothTemplate>::class.java)?.toList().orEmpty()
            cache.save(templates, System.currentTimeMillis())
            FetchResult.Loaded(templates)
        } catch (e: IOException) {
            FetchResult.Offline
        }
    }
}
