package stubs

// Cloud API stand-in, photo-booth print group (GalleryApiService): the presets list
// (GET /api/v2/phone/photo-booth/presets), which the booth loads as it starts. It keeps the presets it is
// given and lists them to a bound phone, known by its Phone-Access-Token (a binding of BindingEndpoints).

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CopyOnWriteArrayList

class BoothPrintEndpoints(private val cloud: CloudServer, private val binding: BindingEndpoints) {
    /** Presets as id to name. */
    val presets = CopyOnWriteArrayList<Pair<String, String>>()

    companion object {
        private var shared: BoothPrintEndpoints? = null

        /** The print group on CloudServer.shared(), registered once. */
        @Synchronized
        fun shared(): BoothPrintEndpoints =
            shared ?: BoothPrintEndpoints(CloudServer.shared(), BindingEndpoints.shared()).also { shared = it }
    }

    init {
        cloud.server.createContext("/api/v2/phone/photo-booth/presets") { ex -> presetList(ex) }
    }

    private fun account(ex: HttpExchange): String? {
        val token = ex.requestHeaders.getFirst("Phone-Access-Token") ?: return null
        return binding.bindings.values.firstOrNull { it.accessToken == token }?.account
    }

    private fun error(ex: HttpExchange, status: Int, code: String) =
        cloud.respond(ex, status, JsonObject().apply { addProperty("code", code) }.toString())

    private fun presetList(ex: HttpExchange) {
        if (account(ex) == null) return error(ex, 401, "UNAUTHORIZED")
        val list = JsonArray()
        for ((id, name) in presets) list.add(JsonObject().apply { addProperty("id", id); addProperty("name", name) })
        cloud.respond(ex, 200, JsonObject().apply { add("presets", list) }.toString())
    }
}
