package app.camera3

import app.account.AccountNameLookup
import app.camera.cache.PhoneCredential
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val TAG = "BindingAccountManager"

class BindingAccountManager(
    private val bindingState: StateFlow<PhoneCredential?>,
    private val accountLookup: AccountNameLookup,
    private val prefs: AccountPrefs,
    private val scope: CoroutineScope,
) {
    /**
     * Restored only when both binding_id and account_name are stored. If either is missing it
     * starts as null.
     */
    private val persistedBinding = MutableStateFlow(
        prefs.preferences.getString("binding_id", null)?.let { id ->
            prefs.preferences.getString("account_name", null)?.let { name ->
                CachedAccountName(phoneTail6 = id, accountName = name)
            }
        },
    )
    /**
     * The initial value is computed up front, so readers get the right name before combine first
     * emits.
     */
    val accountName: StateFlow<String?> = combine(
        bindingState, persistedBinding, Companion::nameFor,
    ).stateIn(scope, SharingStarted.Eagerly, nameFor(bindingState.value, persistedBinding.value))

    /** Each change of the bound flag: a binding looks its account name up. */
    fun updateBindingState(isBound: Boolean) {
        if (isBound) scope.launch { resolveAccountName() }
    }

    suspend fun resolveAccountName() {
        // Without a binding there is nothing to look up.
        if (bindingState.value == null) return
        // A name found is cached; the other results only log, so the cached name stays as it is.
        return when (val result = accountLookup()) {
            is AccountNameResult.Found -> {
                prefs.preferences.edit().putString("binding_id", result.bindingId)
                    .putString("account_name", result.accountName).apply()
                persistedBinding.value = CachedAccountName(phoneTail6 = result.bindingId, accountName = result.accountName)
            }
            AccountNameResult.Unsupported -> FileLogger.i(TAG, "服务端暂不支持查询主号名称")
            AccountNameResult.Failed -> FileLogger.w(TAG, "查询主号名称失败，继续使用缓存")
        }
    }

    companion object {
        @Volatile
        var instance: BindingAccountManager? = null

        // Cached account name, shown only while a binding is present.
        fun nameFor(binding: PhoneCredential?, cached: CachedAccountName?): String? =
            if (binding == null) null else cached?.accountName
    }
}
