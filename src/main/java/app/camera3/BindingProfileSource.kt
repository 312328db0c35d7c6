package app.camera3

import com.example.paimalink.util.FileLogger
import kotlin.coroutines.cancellation.CancellationException

/** Reads the account name from GET /api/v2/phone/binding (sent with the binding's access token). */
class BindingProfileSource(private val repository: BindingManager) {
    suspend fun load(): AccountNameResult = try {
        if (repository.getValidAccessToken() == null) repository.refreshPhoneToken()
        val response = FetchBindingProfileCoroutine.run()
        val body = response.body() as? Map<*, *>
        val bindingId = body?.get("binding_id") as? String
        val name = body?.get("account_name") as? String
        when {
            response.code() == 404 || response.code() == 501 -> AccountNameResult.Unsupported
            bindingId != null && name != null -> AccountNameResult.Found(bindingId, name)
            else -> AccountNameResult.Failed
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        FileLogger.w("BindingProfileSource", "查询主号名称失败: ${e.message}")
        AccountNameResult.Failed
    }
}
