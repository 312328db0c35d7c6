package app.camera3

import android.content.Context

/** The app-wide ContextService that MediaUploadHelper.getContextService hands out, bound to the application context. */
class ContextService(val context: Context) {
    companion object {
        @Volatile
        var instance: ContextService? = null
    }
}
