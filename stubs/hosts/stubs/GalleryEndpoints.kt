package stubs

// Cloud API stand-in, gallery group (GalleryApiService v2, /api/v2/phone/galleries...): the galleries
// of the account a phone is bound to, their photos, download addresses, batch delete, and the files
// behind those addresses, and phone uploads (prepare, the storage's form post, complete). It keeps the
// galleries, photos and uploads it holds and answers from them; the caller is known by its
// Phone-Access-Token (a binding of BindingEndpoints).

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GalleryEndpoints(private val cloud: CloudServer, private val binding: BindingEndpoints) {
    class Photo(val id: String, val fileName: String, val bytes: ByteArray, val copies: Int? = null)
    /** A prepared upload: what the phone announced, and the bytes once the storage form post brought them. */
    class Upload(val id: String, val gallery: Gallery, val fileName: String, val size: Long, val copies: Int?) {
        @Volatile var bytes: ByteArray? = null
    }
    class Gallery(val id: String, val account: String, val name: String) {
        val photos = CopyOnWriteArrayList<Photo>()
    }

    val galleries = ConcurrentHashMap<String, Gallery>()
    val uploads = ConcurrentHashMap<String, Upload>()

    companion object {
        private var shared: GalleryEndpoints? = null

        /** The gallery group on CloudServer.shared(), registered once. */
        @Synchronized
        fun shared(): GalleryEndpoints =
            shared ?: GalleryEndpoints(CloudServer.shared(), BindingEndpoints.shared()).also { shared = it }
    }

    init {
        cloud.server.createContext("/api/v2/phone/galleries") { ex -> galleryCall(ex) }
        cloud.server.createContext("/gallery-files/") { ex -> file(ex) }
        cloud.server.createContext("/storage-uploads") { ex -> storagePost(ex) }
        cloud.server.createContext("/api/v2/phone/uploads/") { ex -> complete(ex) }
    }

    /** A gallery of [account] as the PC side creates it. */
    fun addGallery(account: String, name: String): Gallery =
        Gallery(UUID.randomUUID().toString(), account, name).also { galleries[it.id] = it }

    fun addPhoto(gallery: Gallery, fileName: String, bytes: ByteArray): Photo =
        Photo(UUID.randomUUID().toString(), fileName, bytes).also { gallery.photos.add(it) }

    private fun account(ex: HttpExchange): String? {
        val token = ex.requestHeaders.getFirst("Phone-Access-Token") ?: return null
        return binding.bindings.values.firstOrNull { it.accessToken == token }?.account
    }

    private fun json(gallery: Gallery) = JsonObject().apply {
        addProperty("id", gallery.id); addProperty("name", gallery.name); addProperty("photo_count", gallery.photos.size)
    }

    private fun page(items: List<JsonObject>) = JsonObject().apply {
        add("items", JsonArray().apply { items.forEach { add(it) } })
        add("next_cursor", null)
    }

    private fun galleryCall(ex: HttpExchange) {
        val account = account(ex) ?: return cloud.respond(ex, 401, """{"error":{"code":"PHONE_TOKEN_INVALID"}}""")
        // /api/v2/phone/galleries[/{id}[/photos[:downloadUrls|:batchDelete]]]
        val parts = ex.requestURI.path.removePrefix("/api/v2/phone/galleries").trim('/').split('/').filter { it.isNotEmpty() }
        if (parts.isEmpty()) {
            return cloud.respond(ex, 200, page(galleries.values.filter { it.account == account }.map { json(it) }).toString())
        }
        val gallery = galleries[URLDecoder.decode(parts[0], "UTF-8")]?.takeIf { it.account == account }
            ?: return cloud.respond(ex, 404, """{"error":{"code":"GALLERY_NOT_FOUND"}}""")
        when (parts.getOrNull(1)) {
            null -> cloud.respond(ex, 200, json(gallery).toString())
            "photos" -> cloud.respond(ex, 200, page(gallery.photos.map { photo ->
                JsonObject().apply { addProperty("id", photo.id); addProperty("file_name", photo.fileName); addProperty("size", photo.bytes.size) }
            }).toString())
            "photos:downloadUrls" -> {
                val ids = cloud.readJson(ex).getAsJsonArray("photo_ids").map { it.asString }
                val files = gallery.photos.filter { it.id in ids }.map { photo ->
                    mapOf("photo_id" to photo.id, "url" to "${cloud.baseUrl}gallery-files/${photo.id}", "file_name" to photo.fileName)
                }
                cloud.respond(ex, 200, Gson().toJson(mapOf("files" to files)))
            }
            "photos:batchDelete" -> {
                val ids = cloud.readJson(ex).getAsJsonArray("photo_ids").map { it.asString }
                val deleted = gallery.photos.filter { it.id in ids }
                gallery.photos.removeAll(deleted.toSet())
                cloud.respond(ex, 200, Gson().toJson(mapOf("deleted_ids" to deleted.map { it.id })))
            }
            "uploads:prepare" -> {
                val body = cloud.readJson(ex)
                val upload = Upload(UUID.randomUUID().toString(), gallery, body.get("original_name").asString,
                    body.get("size").asLong, body.get("requested_copies")?.takeIf { !it.isJsonNull }?.asInt)
                uploads[upload.id] = upload
                cloud.respond(ex, 200, Gson().toJson(mapOf("upload_id" to upload.id, "upload_url" to "${cloud.baseUrl}storage-uploads",
                    "form_fields" to mapOf("upload_id" to upload.id))))
            }
            else -> cloud.respond(ex, 404, "{}")
        }
    }

    /** The storage's form post: the file part, for the upload its upload_id field names. */
    private fun storagePost(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val parts = parseMultipart(ex.requestBody.readBytes(), boundary)
        val upload = parts.firstOrNull { it.name == "upload_id" }?.let { uploads[String(it.body)] }
        val file = parts.firstOrNull { it.name == "file" }
        if (upload == null || file == null) return cloud.respond(ex, 403, "{}")
        if (file.body.size.toLong() != upload.size) return cloud.respond(ex, 400, "{}")
        upload.bytes = file.body
        ex.sendResponseHeaders(204, -1)
        ex.close()
    }

    /** POST /api/v2/phone/uploads/{id}:complete: the stored upload becomes a photo of its gallery. */
    private fun complete(ex: HttpExchange) {
        account(ex) ?: return cloud.respond(ex, 401, """{"error":{"code":"PHONE_TOKEN_INVALID"}}""")
        val id = ex.requestURI.path.removePrefix("/api/v2/phone/uploads/").removeSuffix(":complete")
        val upload = uploads[id]?.takeIf { it.gallery.account == account(ex) }
            ?: return cloud.respond(ex, 404, """{"error":{"code":"UPLOAD_NOT_FOUND"}}""")
        val bytes = upload.bytes ?: return cloud.respond(ex, 409, """{"error":{"code":"UPLOAD_NOT_RECEIVED"}}""")
        uploads.remove(id)
        val photo = Photo(UUID.randomUUID().toString(), upload.fileName, bytes, upload.copies).also { upload.gallery.photos.add(it) }
        cloud.respond(ex, 200, Gson().toJson(mapOf("photo_id" to photo.id, "status" to "completed")))
    }

    private fun file(ex: HttpExchange) {
        val id = ex.requestURI.path.substringAfterLast('/')
        val photo = galleries.values.flatMap { it.photos }.firstOrNull { it.id == id }
        if (photo == null) return cloud.respond(ex, 404, "{}")
        ex.sendResponseHeaders(200, photo.bytes.size.toLong())
        ex.responseBody.use { it.write(photo.bytes) }
    }
}
