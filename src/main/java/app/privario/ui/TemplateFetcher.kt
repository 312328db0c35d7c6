package app.privario.ui

/** Fetches the cloud's template list into the cache (GET /api/v2/phone/photo-booth/templates). */
fun interface TemplateFetcher {
    suspend fun fetch(): FetchResult
}
