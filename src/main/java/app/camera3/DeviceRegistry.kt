package app.camera3

import android.content.Context
import client.ApiClient

/** Registers this phone with the cloud: the phone report, which the server records as created or updated. */
class DeviceRegistry(val context: Context) {
    suspend fun register() = ApiClient.reportPhone()
}
