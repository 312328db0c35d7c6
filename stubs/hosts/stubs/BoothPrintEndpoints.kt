package stubs

// Cloud API stand-in, photo-booth print group (GalleryApiService: presets, print-jobs:prepare,
// print-jobs/{id}, print-jobs/{id}:complete) and the object storage the picture is PUT to. It keeps the
// presets it is given and the print jobs phones prepare (with the uploaded bytes), and moves each job
// through its states: pending_upload, accepted (completed with a matching upload), claimed and printed
// (the print PC's pick-up, which a test does through claim/print). The caller is known by its
// Phone-Access-Token (a binding of BindingEndpoints); an account may print only once a test grants it
// the entitlement, else prepare answers PHOTO_BOOTH_ENTITLEMENT_REQUIRED.

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BoothPrintEndpoints(private val cloud: CloudServer, private val binding: BindingEndpoints) {
    class Job(val id: String, val account: String, val request: JsonObject) {
        @Volatile var status = "pending_upload"
        @Volatile var bytes: ByteArray? = null
    }

    /** Presets as id to name. */
    val presets = CopyOnWriteArrayList<Pair<String, String>>()
    val entitled: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val jobs = CopyOnWriteArrayList<Job>()

    companion object {
        private var shared: BoothPrintEndpoints? = null

        /** The print group on CloudServer.shared(), registered once. */
        @Synchronized
        fun shared(): BoothPrintEndpoints =
            shared ?: BoothPrintEndpoints(CloudServer.shared(), BindingEndpoints.shared()).also { shared = it }
    }

    init {
        cloud.server.createContext("/api/v2/phone/photo-booth/presets") { ex -> presetList(ex) }
        cloud.server.createContext("/api/v2/phone/photo-booth/print-jobs") { ex -> jobCall(ex) }
        cloud.server.createContext("/print-uploads/") { ex -> upload(ex) }
    }

    /** The print PC takes the job. */
    fun claim(job: Job) { if (job.status == "accepted") job.status = "claimed" }

    /** The print PC has printed the job. */
    fun print(job: Job) { if (job.status == "claimed") job.status = "printed" }

    private fun account(ex: HttpExchange): String? {
        val token = ex.requestHeaders.getFirst("Phone-Access-Token") ?: return null
        return binding.bindings.values.firstOrNull { it.accessToken == token }?.account
    }

    private fun error(ex: HttpExchange, status: Int, code: String) =
        cloud.respond(ex, status, JsonObject().apply { addProperty("code", code) }.toString())

    private fun json(job: Job) = JsonObject().apply {
        addProperty("print_job_id", job.id); addProperty("status", job.status)
        addProperty("upload_url", cloud.baseUrl + "print-uploads/" + job.id)
    }

    private fun presetList(ex: HttpExchange) {
        if (account(ex) == null) return error(ex, 401, "UNAUTHORIZED")
        val list = JsonArray()
        for ((id, name) in presets) list.add(JsonObject().apply { addProperty("id", id); addProperty("name", name) })
        cloud.respond(ex, 200, JsonObject().apply { add("presets", list) }.toString())
    }

    private fun jobCall(ex: HttpExchange) {
        val account = account(ex) ?: return error(ex, 401, "UNAUTHORIZED")
        val path = ex.requestURI.path.removePrefix("/api/v2/phone/photo-booth/print-jobs")
        if (path == ":prepare" && ex.requestMethod == "POST") {
            val request = cloud.readJson(ex)
            if (account !in entitled) return error(ex, 403, "PHOTO_BOOTH_ENTITLEMENT_REQUIRED")
            if (presets.none { it.first == request.get("preset_id")?.asString }) return error(ex, 409, "PHOTO_BOOTH_PRESET_NOT_FOUND_OR_STALE")
            val job = Job(UUID.randomUUID().toString(), account, request).also { jobs.add(it) }
            return cloud.respond(ex, 200, json(job).toString())
        }
        val id = path.removePrefix("/").substringBefore(":")
        val job = jobs.firstOrNull { it.id == id && it.account == account } ?: return error(ex, 404, "NOT_FOUND")
        if (path.endsWith(":complete") && ex.requestMethod == "POST") {
            ex.requestBody.readBytes()
            val bytes = job.bytes
            val sha = bytes?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) } }
            if (sha == null || sha != job.request.get("rendered_sha256").asString) return error(ex, 409, "PHOTO_BOOTH_UPLOAD_INCOMPLETE")
            if (job.status == "pending_upload") job.status = "accepted"
        }
        cloud.respond(ex, 200, json(job).toString())
    }

    private fun upload(ex: HttpExchange) {
        val job = jobs.firstOrNull { it.id == ex.requestURI.path.removePrefix("/print-uploads/") }
        if (job == null || ex.requestMethod != "PUT") return error(ex, 404, "NOT_FOUND")
        job.bytes = ex.requestBody.readBytes()
        ex.sendResponseHeaders(200, -1)
        ex.close()
    }
}
