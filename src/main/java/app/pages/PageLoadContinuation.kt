/*
 * A suspend function object that, when run in a coroutine scope, asks the view model to open the
 * request's booth item as its source.
 */
package app.pages

import app.booth.BoothRequest

import kotlinx.coroutines.CoroutineScope

internal class PageLoadContinuation(
    private val viewModel: PrivaRioViewModel2,
    private val request: BoothRequest,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> viewModel.openSource(request.boothItem)
            else -> viewModel.openSource(request.boothItem)
        }
    }
}
