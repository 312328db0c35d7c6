/*
 * Runs one of three phone-binding operations on a BindingManager, chosen by caseIndex: getting a
 * usable access token, recovering a pending claim, or unbinding the phone. Token lookup checks
 * expiry once without a lock and again under operationMutex before refreshing, so concurrent
 * callers share one refresh. Claim recovery and unbinding both hold refreshMutex, and unbinding
 * gets its token by running a nested case-0 task.
 */
package app.camera3

import app.camera.cache.PhoneUnbindV2Request
import app.network.NetworkHolder
import app.photo.util.DataSuccess
import app.photo.util.ExceptionFailure
import app.photo.util.ParseError
import app.photo.util.ParseResult
import com.example.paimalink.api.BindingApiService
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID

class PhoneBindingTask(private val caseIndex: Int, private val manager: BindingManager) {
    /**
     * Any index other than 0 or 1, including negative ones, performs the unbind.
     */
    suspend fun execute(): Any? = when (caseIndex) {
        0 -> loadValidToken()
        1 -> refreshAndRecover()
        else -> unbindPhone()
    }

    private suspend fun loadValidToken(): String? {
        if (!manager.accessValidState.value) return null
        val token = manager.decryptAccessToken()
        val expiresAt = manager.preferences.getLong("phone_v2_access_expires_at", 0L)
        // A token counts as valid only with more than 60 seconds left; e.g. an expiry 59,000 ms
        // away takes the locked path.
        if (token != null && expiresAt > System.currentTimeMillis() + 60_000) return token
        // Checks again after taking the lock, since another caller may have refreshed in the
        // meantime, and calls refreshPhoneToken only if the token is still stale.
        return manager.operationMutex.withLock {
            val verifiedToken = manager.decryptAccessToken()
            val verifiedExpiresAt = manager.preferences.getLong("phone_v2_access_expires_at", 0L)
            if (verifiedToken != null && verifiedExpiresAt > System.currentTimeMillis() + 60_000) verifiedToken else manager.refreshPhoneToken()
        }
    }

    private suspend fun refreshAndRecover(): ParseResult<*> {
        return manager.refreshMutex.withLock {
            manager.recoverPendingClaim(manager.generation.get())
        }
    }

    private suspend fun unbindPhone(): ParseResult<Unit> {
        return manager.refreshMutex.withLock<ParseResult<Unit>> {
            try {
                withContext(Dispatchers.IO) {
                    PhoneBindingTask(0, manager).execute() as String?
                } ?: return@withLock ParseError("手机凭据已失效", 401)
                val api = NetworkHolder.bindingApiLazy.value as BindingApiService
                val requestId = UUID.randomUUID().toString()
                val response = api.unbindDevice(
                    PhoneUnbindV2Request(operationId = requestId)
                )
                val code = response.raw().code
                if (response.raw().isSuccessful) {
                    manager.clearCredentials()
                    return@withLock DataSuccess(Unit)
                }

                val bodyError = manager.parseErrorCode(response.errorBody()?.string())
                // A revoked (401) or missing (404) binding counts as already unbound, so local
                // credentials are cleared and success is returned.
                if (code == 401 && bodyError == "PHONE_BINDING_REVOKED" || code == 404 && bodyError == "PHONE_BINDING_NOT_FOUND") {
                    manager.clearCredentials()
                    DataSuccess(Unit)
                } else {
                    ParseError("暂时无法确认解绑，请检查网络后重试", code)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown; any other exception is logged and wrapped.
                throw e
            } catch (e: Exception) {
                FileLogger.e("BindingManager", "Phone self unbind failed", e)
                @Suppress("UNCHECKED_CAST")
                (ExceptionFailure(e) as ParseResult<Unit>)
            }
        }
    }
}
