package app.camera3

import android.content.Context

/** The app-wide ContextManager that MediaUploadHelper.getContextManager hands out, bound to the application context. */
class ContextManager(val context: Context) {
    companion object {
        @Volatile
        var instance: ContextManager? = null
    }
}
