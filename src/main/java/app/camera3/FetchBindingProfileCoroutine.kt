/*
 * Suspends to fetch the binding profile from the shared binding API service.
 */
package app.camera3

import app.network.NetworkHolder

object FetchBindingProfileCoroutine {
    suspend fun run() = NetworkHolder.bindingApiService.getBindingProfile()
}
