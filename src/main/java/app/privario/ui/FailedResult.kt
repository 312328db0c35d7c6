package app.privario.ui

/**
 * Loaded, Offline and Failed are handled separately; only Failed carries a message.
 */
sealed interface FetchResult {
    /** The fetcher has saved these templates and their backgrounds in the cache. */
    data class Loaded(val templates: List<app.booth.BoothTemplate>) : FetchResult
    data object Offline : FetchResult
    data class Failed(val message: String) : FetchResult
}
