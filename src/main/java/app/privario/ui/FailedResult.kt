package app.privario.ui

/**
 * Offline and Failed are handled separately; only Failed carries a message.
 */
internal sealed interface FetchResult {
    data object Offline : FetchResult
    data class Failed(val message: String) : FetchResult
}
