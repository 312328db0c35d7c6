package app.data

import android.content.Context

/** App-wide stores; deviceStore keeps the key of the cloud device this phone is bound to (SuspendLambdaTask kind 1). */
object DataRegistry {
    val deviceStore = DeviceStore()

    class DeviceStore {
        fun bind(context: Context, key: String) {
            context.getSharedPreferences("device_store", Context.MODE_PRIVATE).edit().putString("bound_device_key", key).apply()
        }
    }
}
