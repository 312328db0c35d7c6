package app.camera3

import android.content.Context

object ServiceLocator {
    fun getInstance(context: Context): BindingAccountManager {
        // Fast path without locking; the re-check inside synchronized ensures only one manager is
        // created and stored.
        BindingAccountManager.instance?.let { return it }
        return synchronized(this) {
            BindingAccountManager.instance ?: run {
                // The application context is held so the singleton outlives no activity.
                val appContext = context.applicationContext
                val repository = BindingRepository.getInstance(appContext)
                val profileSource = BindingProfileSource(repository)
                BindingAccountManager(
                    bindingApiService = repository.bindingApiService,
                    fetchBindingProfile = { profileSource.load() },
                    prefs = AccountPrefs(appContext),
                    configScope = f6.a0_2.b(i7.f_2.F(f6.a0_2.c(), f6.l0_2.a))
                ).also { BindingAccountManager.instance = it }
            }
        }
    }
}
