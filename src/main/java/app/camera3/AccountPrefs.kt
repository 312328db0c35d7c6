package app.camera3

import android.content.Context

/** The account name cache (binding_id, account_name), kept with the binding so unbinding clears it. */
class AccountPrefs(context: Context) {
    val preferences = context.getSharedPreferences("binding_data", Context.MODE_PRIVATE)
}
