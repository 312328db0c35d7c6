package app.camera3

import android.content.Context

/** Pairs the application context with the phone's registry; its only caller builds it and keeps nothing of it. */
class DeviceRegistrySync(val context: Context, val registry: DeviceRegistry)
