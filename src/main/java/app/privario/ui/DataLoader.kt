/*
 * Loads booth templates, serving a cached snapshot while it is under ten minutes old and otherwise
 * fetching, then falling back to the cache when the fetch reports offline or failure. loadSnapshot
 * holds a mutex for the whole decision and publishes each outcome to state, which flow exposes
 * read-only. buildResult keeps only templates whose cached background file exists and is
 * non-empty.
 */
package app.privario.ui

import app.booth.BoothTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DataLoader(
    val cache: TemplateCache,
    private val fetcher: TemplateFetcher,
) {
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private val maxAgeMillis: Long = 10 * 60 * 1000L
    val state = MutableStateFlow<LoadState>(LoadingState)
    val flow = state.asStateFlow()
    private val mutex = Mutex()
    private val clock: () -> Long = { System.currentTimeMillis() }

    fun buildResult(
        templates: List<BoothTemplate>,
        offline: Boolean,
        message: String?,
    ): LoadState {
        val visible = templates.filter { template ->
            val file = cache.backgroundFile(template.toCacheKey())
            file.isFile && file.length() > 0L
        }
        // A non-empty input whose background files are all missing or empty still gives
        // EmptyState.
        return if (visible.isEmpty()) EmptyState(message, offline) else ReadyState(ArrayList(visible), offline, message)
    }

    suspend fun loadSnapshot(forceRefresh: Boolean): LoadState = mutex.withLock {
        val cached = cache.readCached()
        // Example: a snapshot saved 300000 ms ago gives 300000 < 600000, so it is served without
        // any fetch.
        if (!forceRefresh && cached != null && clock() - cached.savedAt < maxAgeMillis) {
            return@withLock buildResult(cached.templates, offline = false, message = null).also { state.value = it }
        }
        // When a cache exists, the previous state stays visible during the fetch instead of
        // switching to loading.
        if (cached == null) {
            state.value = LoadingState
        }
        val resultState = when (val fetched = fetcher.fetch()) {
            is FetchResult.Loaded -> buildResult(fetched.templates, offline = false, message = null)
            FetchResult.Offline -> if (cached == null) {
                ErrorState("网络不可用，使用离线模板")
            } else {
                buildResult(cached.templates, offline = true, message = "网络不可用，使用离线模板")
            }
            is FetchResult.Failed -> if (cached == null) {
                ErrorState(fetched.message)
            } else {
                buildResult(cached.templates, offline = true, message = fetched.message)
            }
        }
        state.value = resultState
        resultState
    }
}
