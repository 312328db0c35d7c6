package stubs

// Cloud API stand-in, photo-booth template group (GalleryApiService.getPrivaRioTemplates): the
// templates published to it, as {"templates": [...]} in the fields CloudTemplateFetcher reads
// (id, name, revision, backgroundWidth/Height, frames [{index, rect, fitMode}], backgroundUrl,
// thumbnailUrl), and the background and thumbnail images it keeps for each revision.

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BoothTemplateEndpoints(private val cloud: CloudServer) {
    class Template(
        val id: String, val name: String, val revision: Int, val width: Int, val height: Int,
        /** Each frame as fractions of the background: left, top, width, height. */
        val frames: List<List<Float>>,
        val background: ByteArray, val thumbnail: ByteArray,
    )

    val templates = CopyOnWriteArrayList<Template>()

    /** While true the group is off the network: it drops each connection unanswered, as a stopped server would. */
    @Volatile var stopped = false
    private val images = ConcurrentHashMap<String, ByteArray>()

    companion object {
        private var shared: BoothTemplateEndpoints? = null

        /** The template group on CloudServer.shared(), registered once (a path registers only once). */
        @Synchronized
        fun shared(): BoothTemplateEndpoints = shared ?: BoothTemplateEndpoints(CloudServer.shared()).also { shared = it }
    }

    init {
        cloud.server.createContext("/api/v2/phone/photo-booth/templates") { ex -> list(ex) }
        cloud.server.createContext("/files/photo-booth/") { ex -> image(ex) }
    }

    /** Publishes template (a new revision replaces the old one) with its images. */
    fun publish(template: Template) {
        templates.removeIf { it.id == template.id }
        templates.add(template)
        images[imagePath(template, "background")] = template.background
        images[imagePath(template, "thumbnail")] = template.thumbnail
    }

    private fun imagePath(t: Template, kind: String) = "/files/photo-booth/${t.id}/${t.revision}/$kind.jpg"

    private fun list(ex: HttpExchange) {
        if (stopped) return ex.close()
        val list = JsonArray()
        for (t in templates) list.add(JsonObject().apply {
            addProperty("id", t.id); addProperty("name", t.name); addProperty("revision", t.revision)
            addProperty("backgroundWidth", t.width); addProperty("backgroundHeight", t.height)
            add("frames", JsonArray().apply {
                t.frames.forEachIndexed { i, r ->
                    add(JsonObject().apply {
                        addProperty("index", i)
                        add("rect", JsonObject().apply {
                            addProperty("left", r[0]); addProperty("top", r[1]); addProperty("width", r[2]); addProperty("height", r[3])
                        })
                        addProperty("fitMode", "COVER")
                    })
                }
            })
            addProperty("backgroundUrl", cloud.baseUrl.removeSuffix("/") + imagePath(t, "background"))
            addProperty("thumbnailUrl", cloud.baseUrl.removeSuffix("/") + imagePath(t, "thumbnail"))
        })
        cloud.respond(ex, 200, JsonObject().apply { add("templates", list) }.toString())
    }

    private fun image(ex: HttpExchange) {
        val path = ex.requestURI.path
        val bytes = images[path]
        if (bytes == null) {
            cloud.respond(ex, 404, """{"error":{"code":"NOT_FOUND"}}""")
            return
        }
        ex.responseHeaders.add("Content-Type", "image/jpeg")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
