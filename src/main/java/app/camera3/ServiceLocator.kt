/*
 * Lazily builds the process-wide BindingAccountManager with double-checked locking. It first reads
 * the instance without a lock, then checks again inside synchronized before building. The manager
 * is built on the application context, the repository's credential state, a profile-backed name
 * lookup and a SupervisorJob scope on Dispatchers.Default.
 */
package app.camera3

import android.content.Context
import app.account.AccountNameLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ServiceLocator {
    fun getInstance(context: Context): BindingAccountManager {
        BindingAccountManager.instance?.let { return it }
        return synchronized(this) {
            BindingAccountManager.instance ?: run {
                val appContext = context.applicationContext
                val repository = BindingManager.getInstance(appContext)
                val profileSource = BindingProfileSource(repository)
                BindingAccountManager(
                    bindingState = repository.credentialStateView,
                    accountLookup = AccountNameLookup { profileSource.load() },
                    prefs = AccountPrefs(appContext),
                    scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
                ).also { BindingAccountManager.instance = it }
            }
        }
    }
}
